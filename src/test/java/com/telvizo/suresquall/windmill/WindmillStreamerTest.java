package com.telvizo.suresquall.windmill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.suresquall.TestData;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.entities.Var;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WindmillStreamerTest {

    @TempDir
    Path dir;

    @Test
    public void callsSnpsInsertionAndDeletion() throws Exception {
        TestData data = new TestData(dir);
        Path vcf = dir.resolve("out.vcf");
        WindmillStreamer.main(new String[]{data.bed.toString(), data.bam.toString(), data.cytoband.toString(), vcf.toString(), data.fasta.toString()});

        List<String> calls = Files.readAllLines(vcf).stream().filter(l -> !l.startsWith("#"))
                .map(l -> String.join(" ", List.of(l.split("\t")).subList(0, 8)).replaceAll(";DP4.*", ""))
                .collect(Collectors.toList());
        assertEquals(List.of(
                "chr1 1101 . G A 255 Pass ALTCOUNT=25;DP=50",
                "chr1 2100 . TGGC T 150 Pass ALTCOUNT=22;DP=48",
                "chr7 1101 . G A 255 Pass ALTCOUNT=50;DP=50",
                "chr7 2100 . A ATG 150 Pass ALTCOUNT=22;DP=48"), calls);
        assertFalse(Files.exists(dir.resolve("rumpelStiltskin.txt")));
    }

    @Test
    public void readPredicateKeepsMappedReadsByMethod() throws Exception {
        SnppetParamsPredicates params = new SnppetParamsPredicates(Files.createFile(dir.resolve("d.bed")), null, null, false, false);
        SAMRecord read = TestData.read(TestData.header(5000), "r", "chr1", 10, "4M", "ACGT", 0);
        Predicate<SAMRecord> method0 = params.getCombinedReadPredicate();
        assertTrue(method0.test(read));
        read.setMappingQuality(0);
        assertFalse(method0.test(read));
        params.setMethod(1);
        assertTrue(params.getCombinedReadPredicate().test(read), "no H0 tag: multiple hits are possible");
        read.setAttribute("H0", 1);
        assertFalse(params.getCombinedReadPredicate().test(read));
        read.setMappingQuality(60);
        read.setReadUnmappedFlag(true);
        assertFalse(params.getCombinedReadPredicate().test(read));
    }

    @Test
    public void variantFiltersDropRareAndLowFrequencyAlts() throws Exception {
        Var var = bases(6, 3);
        var.addBase((byte) 'C', false, 30, 0, 0);
        assertTrue(var.applyNumAltsFilter(2));
        assertEquals(List.of((byte) 'A'), List.copyOf(var.getAlts().keySet()));
        assertFalse(var.thresholdOnAF(0.5));
        assertTrue(var.isiCompeletelyFiltered());
        assertFalse(var.applyNumAltsFilter(0), "a filtered variant stays filtered");

        SnppetParamsPredicates params = new SnppetParamsPredicates(Files.createFile(dir.resolve("d.bed")), null, null, true, false);
        params.MakeVariantFilters(0.3, 10, 0.1, 1, 0, 5, 5, -1, true, false);
        assertEquals(4, params.getVariantFilters().size());
        assertTrue(params.getVariantFilters().stream().allMatch(f -> f.test(bases(20, 20))));
        assertFalse(params.getVariantFilters().get(0).test(bases(20, 9)));
    }

    @Test
    public void genotypeCall() {
        assertEquals("1/1:100,100,0:255", bases(0, 10).getGenotype((byte) 'A'));
        assertEquals("1/0:0,208,208:100", bases(25, 25).getGenotype((byte) 'A'));
        assertEquals(GeneralizedGenotype.AG, GeneralizedGenotype.createDiploidGenotype((byte) 'G', (byte) 'A'));
        assertThrows(IllegalArgumentException.class, () -> GeneralizedGenotype.createDiploidGenotype((byte) 'N', (byte) 'A'));
    }

    // a G reference position with ref G and alt A reads on alternating strands
    private static Var bases(int ref, int alt) {
        Var var = new Var((byte) 'G', 1, false);
        for (int i = 0; i < ref; i++) {
            var.addRefBase((byte) 'G', i % 2 == 1, 30);
        }
        for (int i = 0; i < alt; i++) {
            var.addBase((byte) 'A', i % 2 == 1, 30, 10, 10);
        }
        return var;
    }
}
