/*
 * Runs CheckReadScores.main on a six-read paired BAM and captures its standard output. It checks
 * which reads are printed: reads at the positions the program lists, plus the mate of a listed
 * read. System.out is swapped for a buffer and restored in a finally block, so later tests still
 * print to the console even if main throws.
 */
package com.telvizo.surecall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvizo.suresquall.TestData;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CheckReadScoresTest {

    @Test
    public void printsReadsAtListedPositionsAndTheirMates(@TempDir Path dir) {
        SAMFileHeader header = TestData.header(1000000);
        List<SAMRecord> reads = new ArrayList<>();
        // Each pair is a read's start and its mate's start on chr1. The reads are 4M, so only the
        // start matters.
        int[][] startAndMate = {{957000, 957300}, {957472, 957700}, {957566, 957900}, {957600, 957100}, {957655, 957400}, {957700, 957472}};
        for (int[] r : startAndMate) {
            SAMRecord read = TestData.read(header, "r" + r[0], "chr1", r[0], "4M", "ACGT", 0);
            read.setReadPairedFlag(true);
            read.setMateReferenceName("chr1");
            read.setMateAlignmentStart(r[1]);
            reads.add(read);
        }
        Path bam = TestData.writeBam(dir.resolve("reads.bam"), header, reads);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Everything main prints is written to this buffer and is split into lines below.
        System.setOut(new PrintStream(printed));
        try {
            CheckReadScores.main(new String[]{bam.toString()});
        } finally {
            // The console stream is restored even when main fails.
            System.setOut(out);
        }
        // r957600 starts at no listed position; r957700 is the mate of r957472 and the BAM's last record
        assertEquals(List.of("r957472\t957472\t957700", "r957566\t957566\t957900", "r957655\t957655\t957400", "r957700\t957700\t957472"),
                Stream.of(printed.toString().split("\n")).map(l -> {
                    // Only the name, the second column and the fourth column are compared. The
                    // test treats these as the read's start and its mate's start, as the expected
                    // strings show.
                    String[] f = l.split("\t");
                    return f[0] + "\t" + f[1] + "\t" + f[3];
                }).collect(Collectors.toList()));
    }
}
