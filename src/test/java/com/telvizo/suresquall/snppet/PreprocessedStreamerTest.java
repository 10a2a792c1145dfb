/*
 * Tests PreprocessedStreamer, DesignBed and SnppetIntervalProvider on the TestData fixture. The
 * streamer is set up from a BED and an updater, then Stream runs over the fixture BAM, cytoband
 * and reference. After that the test reads the resolved sequences and the backbone regions with
 * their per-position match counts. DesignBed is also driven by hand with single reads to pin its
 * read offsets and counts.
 */
package com.telvizo.suresquall.snppet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.suresquall.TestData;
import com.telvizo.suresquall.interfaces.IntervalProvider;
import com.telvizo.suresquall.interfaces.Location;

import htsjdk.samtools.SAMFileHeader;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PreprocessedStreamerTest {

    @TempDir
    Path dir;

    @Test
    public void streamsEachRegionAndCountsReadsMatchingTheReference() throws Exception {
        TestData data = new TestData(dir);
        // Two regions, one per chromosome, around the SNP at 1101.
        Path bed = Files.writeString(dir.resolve("two.bed"), "chr1\t1000\t1200\nchr7\t1000\t1200\n");
        SnppetParamsPredicates params = new SnppetParamsPredicates(bed, null, null, false, false);
        SnppetUpdater update = new SnppetUpdater(params);
        PreprocessedStreamer streamer = new PreprocessedStreamer(bed.toString(), bed.toString(), bed.toString(), 0, 0, dir.resolve("out.txt"));
        // A null updater is expected to be refused before the real one is set.
        assertThrows(Exception.class, () -> streamer.SetUpdater(null));
        streamer.SetUpdater(update);
        streamer.Stream(data.bam.toString(), data.cytoband, update, SequenceFactory.MakeReference(data.fasta.toString()));

        // The expected arm names are the chromosome name plus the first letter of the cytoband
        // band names p11 and q11.
        assertEquals(List.of("chr1[chr1p, chr1q]", "chr7[chr7p, chr7q]"), streamer.getSequences().stream()
                .map(s -> s.getSequenceName() + s.getSplits().stream().map(a -> a.getSequenceName()).collect(Collectors.toList()))
                .collect(Collectors.toList()));
        // Regions are keyed by chromosome number, as Utils.ChrAsInt turns chr1 into 1 and chr7
        // into 7.
        List<Location> chr1 = streamer.getBackboneBeds().get(1), chr7 = streamer.getBackboneBeds().get(7);
        // The expected text of a region ends with a newline.
        assertEquals("chr1:1000_1200\n", chr1.get(0).toString());
        assertEquals("chr7:1000_1200\n", chr7.get(0).toString());
        // reads without the SNP match the reference; on chr7 every read carries it
        assertTrue(matches((DesignBed) chr1.get(0)) > 0);
        // matches takes the highest first count over all positions, so 0 means no position counted
        // a matching read.
        assertEquals(0, matches((DesignBed) chr7.get(0)));
    }

    @Test
    public void streamTakesItsUpdaterAndDesignBedCountsMatchingReadsWhereTheyAlign() throws Exception {
        TestData data = new TestData(dir);
        Path bed = Files.writeString(dir.resolve("one.bed"), "chr1\t1000\t1200\n");
        SnppetUpdater update = new SnppetUpdater(new SnppetParamsPredicates(bed, null, null, false, false));
        PreprocessedStreamer streamer = new PreprocessedStreamer(bed.toString(), bed.toString(), bed.toString(), 0, 0, dir.resolve("out.txt"));
        // SetUpdater is never called here, so any counting must come from the updater passed to
        // Stream.
        streamer.Stream(data.bam.toString(), data.cytoband, update, SequenceFactory.MakeReference(data.fasta.toString()));
        assertTrue(matches((DesignBed) streamer.getBackboneBeds().get(1).get(0)) > 0, "the updater handed to Stream is used");

        DesignBed region = new DesignBed("chr1\t1000\t1200", SequenceFactory.MakeReference(data.fasta.toString()));
        SAMFileHeader header = TestData.header(5000);
        // offsets in the read of its M, = and X runs: an insertion only moves on, and the runs stop at the region's end
        assertArrayEquals(new int[]{0, 10, 12, 17, 17, 20}, region.getPositionsOfM(TestData.read(header, "r", "chr1", 1101, "10M2I5=3X", "A".repeat(20), 0)));
        // From 1190 to the region's last base, 1200, there are 11 bases, so the 20M run is cut to
        // 0 to 11. The 5M after the insertion lies past the end and gives no pair.
        assertArrayEquals(new int[]{0, 11}, region.getPositionsOfM(TestData.read(header, "r", "chr1", 1190, "20M2I5M", "A".repeat(27), 0)));
        // a reference read starting 10 bases before the region counts from the region's first base
        region.add(TestData.read(header, "r", "chr1", 991, "50M", TestData.bases(data.chr1, 991, 50), 0));
        // Counting from 1001, the first base of a BED region whose start is 1000, the read's last
        // base 1040 lands on key 39. Key 40 is 1041, which no read covers.
        assertEquals(List.of(1, 1, 0), List.of(region.matchCounts.get(0).get(0), region.matchCounts.get(39).get(0), region.matchCounts.get(40).get(0)));
        // The reference has only chr1 and chr7.
        assertTrue(new DesignBed("chr2\t1000\t1200", SequenceFactory.MakeReference(data.fasta.toString())).isBad(), "no reference for chr2");
    }

    @Test
    public void intervalProviderHandsOnWhatItsPreprocessorFinds() throws Exception {
        HashMap<String, ArrayList<Location>> all = new HashMap<>();
        List<Location> forRead = List.of(new DesignBed());
        // The proxy answers getAllIntervals with all and every other method with forRead, so each
        // result shows which call was passed on.
        IntervalProvider preprocessor = (IntervalProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IntervalProvider.class},
                (proxy, method, args) -> method.getName().equals("getAllIntervals") ? all : forRead);
        SnppetIntervalProvider provider = new SnppetIntervalProvider(null, null, null, true, preprocessor);
        // assertSame checks that the provider hands back the preprocessor's own objects, not
        // copies.
        assertSame(all, provider.getAllIntervals());
        assertSame(forRead, provider.getIntervalForRead(null));
    }

    private static int matches(DesignBed bed) {
        // getAsInt fails if the region has no counts at all.
        return bed.matchCounts.values().stream().mapToInt(counts -> counts.get(0)).max().getAsInt();
    }
}
