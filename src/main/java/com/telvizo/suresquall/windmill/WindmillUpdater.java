/*
 * Fills a Wind window with the mapped reads that overlap it in a BAM file, for use by
 * WindmillStreamer. Only the Wind overloads of updateInterval do work. They query the reader for
 * the window's chromosome and span, drop unmapped reads, feed each read to the window with
 * addRecord, and mark the window bad when it ends with no variant or when adding reads fails. The
 * DesignBed overloads throw, and update does nothing.
 */
package com.telvizo.suresquall.windmill;

import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.snppet.DesignBed;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.entities.Wind;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.util.List;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class WindmillUpdater implements IntervalUpdater {
    private SnppetParamsPredicates params;

    public SnppetParamsPredicates getParams() {
        return params;
    }

    public void setParams(SnppetParamsPredicates params) {
        this.params = params;
    }

    public WindmillUpdater(SnppetParamsPredicates params) {
        this.params = params;
    }

    @Override
    public void update() {

    }

    @Override
    public DesignBed updateInterval(SAMRecord read, Location query) throws NumberFormatException, IOException {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public DesignBed updateInterval(SamReader reader, DesignBed interval) throws NumberFormatException, IOException {
        throw new RuntimeException("not implemented for windmill");
    }

    @Override
    public DesignBed updateInterval(Stream<SAMRecord> reads, DesignBed interval) throws NumberFormatException, IOException {
        throw new RuntimeException("not implemented for windmill");
    }

    /**
     * queryOverlapping returns every read that overlaps the window's start to stop, not only reads
     * that lie wholly inside it. The caller owns the reader, while the iterator is closed here
     * once the reads are consumed.
     */
    public Wind updateInterval(SamReader reader, Wind interval)  {
        Predicate<SAMRecord> filter = x -> !x.getReadUnmappedFlag();
        SAMRecordIterator iterator = reader.queryOverlapping(interval.getChrString(), interval.getStart(), interval.getStop());
        // The stream is built parallel, but the private overload switches the whole pipeline to
        // sequential, so addRecord is called from one thread at a time.
        try (Stream<SAMRecord> reads = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 4096), true).filter(filter)) {
            Wind wind = this.updateInterval(reads, interval);
            iterator.close();
            if(!wind.isHasVariant()) {
                wind.setBad(true);
            }
            return wind;
        }
    }

    /**
     * Any exception while adding reads is printed and marks the window bad; the window is returned
     * in every case.
     */
    private Wind updateInterval(Stream<SAMRecord> reads, Wind wind) {
        try {
            // inspection of reads spanning a fixed chr7 position; results are not used
            if (wind.getChr() == 7 && (wind.getStart() < 148106477 && wind.getStop() > 148106477)) {
                // Collecting consumes the original stream, so reads is rebuilt from the list below
                // before the common path uses it.
                List<SAMRecord> records = reads.collect(Collectors.toList());
                List<SAMRecord> recordsForCall = records.stream().filter(x -> x.getAlignmentStart() <= 148106475 && x.getAlignmentEnd() >= 148106475).collect(Collectors.toList());
                long kk = recordsForCall.stream().filter(x -> x.getCigarString().indexOf("I") != -1).count();
                int size = records.size();
                reads = records.stream();
            }
            reads.sequential()
                    .forEach(x -> wind.addRecord(x, 0));
        }
        catch (Exception ex)
        {
            System.out.println("error" + wind.toString());
            ex.printStackTrace();
            wind.setBad(true);
        }
        return wind;
    }
}
