/*
 * Turns reads from a SAM/BAM reader into updates of DesignBed intervals. The reader overload
 * queries reads overlapping a bed's span and filters them with the combined read predicate from
 * the parameters. It then hands the resulting parallel stream to the stream overload. The
 * single-record overload accepts only DesignBed locations and returns the given bed unchanged.
 */
package com.telvizo.suresquall.windmill;

import com.telvizo.suresquall.interfaces.IntervalUpdater;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.snppet.DesignBed;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Lance implements IntervalUpdater{
	private SnppetParamsPredicates params;

	public Lance(SnppetParamsPredicates params) {
		this.params = params;
	}

	@Override
	public void update() {
		throw new RuntimeException("Not Implemented");
	}

	@Override
	public DesignBed updateInterval(SAMRecord rec, Location i) throws NumberFormatException, IOException {
		// A null or non-DesignBed location fails this instanceof check and reaches the exception
		// below.
		if (i instanceof DesignBed) {
			return updateDesignBed(rec, (DesignBed) i);
		}
		throw new RuntimeException("Implemented only for DesignBed objects");
	}

	private DesignBed updateDesignBed(SAMRecord rec, DesignBed bed) {
		return bed;
	}

	@Override
	public DesignBed updateInterval(SamReader samReader, DesignBed bed)throws NumberFormatException, IOException {
		Predicate pred = params.getCombinedReadPredicate();
		// Reads are matched if they overlap any part of the start–stop span on the bed's
		// chromosome, not only if they are fully contained in it.
		SAMRecordIterator iter = samReader.queryOverlapping(bed.getChrString(), bed.getStart(), bed.getStop());
		DesignBed result = updateInterval(
			(Stream) StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(
					iter, java.util.Spliterator.CONCURRENT), true)
				.filter(pred)
			.parallel(), bed);
		// The stream pulls records lazily from this iterator, so it is closed only after the
		// stream overload has returned.
		iter.close();
		return result;
	}

	@Override
	public DesignBed updateInterval(Stream<SAMRecord> stream, DesignBed bed)
			throws NumberFormatException, IOException {
		return null;
	}

	public static void main(String[] args) {
		
	}
}
