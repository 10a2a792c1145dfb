package com.telvizo.suresquall.snppet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.suresquall.TestData;
import com.telvizo.suresquall.interfaces.Location;

import java.nio.file.Files;
import java.nio.file.Path;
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
        Path bed = Files.writeString(dir.resolve("two.bed"), "chr1\t1000\t1200\nchr7\t1000\t1200\n");
        SnppetParamsPredicates params = new SnppetParamsPredicates(bed, null, null, false, false);
        SnppetUpdater update = new SnppetUpdater(params);
        PreprocessedStreamer streamer = new PreprocessedStreamer(bed.toString(), bed.toString(), bed.toString(), 0, 0, dir.resolve("out.txt"));
        assertThrows(Exception.class, () -> streamer.SetUpdater(null));
        streamer.SetUpdater(update);
        streamer.Stream(data.bam.toString(), data.cytoband, update, SequenceFactory.MakeReference(data.fasta.toString()));

        assertEquals(List.of("chr1[chr1p, chr1q]", "chr7[chr7p, chr7q]"), streamer.getSequences().stream()
                .map(s -> s.getSequenceName() + s.getSplits().stream().map(a -> a.getSequenceName()).collect(Collectors.toList()))
                .collect(Collectors.toList()));
        List<Location> chr1 = streamer.getBackboneBeds().get(1), chr7 = streamer.getBackboneBeds().get(7);
        assertEquals("chr1:1000_1200\n", chr1.get(0).toString());
        assertEquals("chr7:1000_1200\n", chr7.get(0).toString());
        // reads without the SNP match the reference; on chr7 every read carries it
        assertTrue(matches((DesignBed) chr1.get(0)) > 0);
        assertEquals(0, matches((DesignBed) chr7.get(0)));
    }

    private static int matches(DesignBed bed) {
        return bed.allthatJazz.values().stream().mapToInt(counts -> counts.get(0)).max().getAsInt();
    }
}
