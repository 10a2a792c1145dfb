/*
 * End-to-end and unit tests of the windmill variant caller. main runs on the TestData fixture and
 * on a read carrying a deletion followed by an insertion, and the VCF records are compared. The
 * streamer is also driven by hand with region filters and with a bare output name. The read
 * predicates, the variant filters, Var's alt handling and quality, and the genotype strings are
 * each tested on small hand-built inputs. calls and bases are the shared helpers for reading VCF
 * records and building a Var with set counts.
 */
package com.telvizo.suresquall.windmill;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.suresquall.TestData;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.utils.UtilFunctions;
import com.telvizo.suresquall.windmill.entities.Var;
import com.telvizo.suresquall.windmill.entities.Wind;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WindmillStreamerTest {

    @TempDir
    Path dir;

    @Test
    public void callsSnpsInsertionAndDeletion() throws Exception {
        TestData data = new TestData(dir);
        Path vcf = dir.resolve("out.vcf");
        // The arguments are the design BED, BAM, cytoband, output VCF and FASTA, in that order.
        WindmillStreamer.main(new String[]{data.bed.toString(), data.bam.toString(), data.cytoband.toString(), vcf.toString(), data.fasta.toString()});

        // The alt counts follow from the fixture: the chr1 SNP is in the 25 even-numbered reads
        // and the chr7 SNP in all 50. Each indel is in 22 reads. Everything from ;DP4 onward is
        // cut before comparing.
        assertEquals(List.of(
                "chr1 1101 . G A 255 Pass ALTCOUNT=25;DP=50",
                "chr1 2100 . TGGC T 150 Pass ALTCOUNT=22;DP=49",
                "chr7 1101 . G A 255 Pass ALTCOUNT=50;DP=50",
                "chr7 2100 . A ATG 150 Pass ALTCOUNT=22;DP=49"), calls(vcf, ";DP4.*"));
        // With the output path inside the temp folder, this file is expected not to appear.
        assertFalse(Files.exists(dir.resolve("rumpelStiltskin.txt")));

        // with region filters the windows' records are gathered and sorted too, insertion-only windows included
        SnppetParamsPredicates params = new SnppetParamsPredicates(data.bed, null, null, true, false);
        params.MakeVariantFilters(0.3, 10, 0.1, 1, 0, 5, 5, -1, true, false);
        WindmillUpdater updater = new WindmillUpdater(params);
        WindmillStreamer streamer = new WindmillStreamer(params);
        streamer.SetUpdater(updater);
        // A filter that accepts every region, so no window is dropped by it.
        streamer.setRegionFilters(List.of(region -> true));
        streamer.setOutput(vcf, "", "4.1");
        streamer.Stream(data.bam.toString(), data.cytoband, updater, SequenceFactory.MakeReference(data.fasta.toString()));
        // Only the first five fields are compared. The expected list here has no chr1 deletion.
        assertEquals(List.of("chr1 1101 . G A", "chr7 1101 . G A", "chr7 2100 . A ATG"), calls(vcf, " 255 .*| 150 .*"));

        // a bare file name writes beside it, in the working folder
        try {
            // Given a name with no folder, rumpelStiltskin.txt is expected in the working folder.
            streamer.setOutput(Path.of("bare-name-test.vcf"), "", "4.1");
            assertTrue(Files.exists(Path.of("rumpelStiltskin.txt")));
        } finally {
            // Both files are deleted in finally, so a failed run does not leave them in the
            // working folder for the next one.
            Files.deleteIfExists(Path.of("bare-name-test.vcf"));
            Files.deleteIfExists(Path.of("rumpelStiltskin.txt"));
        }
    }

    @Test
    public void insertionAfterADeletionTakesItsOwnBases() throws Exception {
        TestData data = new TestData(dir);
        SAMFileHeader header = TestData.header(5000);
        List<SAMRecord> reads = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Trace: 20M covers 2050 to 2069, 3D skips 2070 to 2072, 30M covers 2073 to 2102, TG
            // is inserted, and 48M covers 2103 to 2150. That gives 100 read bases.
            reads.add(TestData.read(header, "r" + i, "chr7", 2050, "20M3D30M2I48M",
                    TestData.bases(data.chr7, 2050, 20) + TestData.bases(data.chr7, 2073, 30) + "TG" + TestData.bases(data.chr7, 2103, 48), i));
        }
        Path bam = TestData.writeBam(dir.resolve("indels.bam"), header, reads);
        Path bed = Files.writeString(dir.resolve("indels.bed"), "chr7\t2000\t2200\n");
        Path vcf = dir.resolve("indels.vcf");
        WindmillStreamer.main(new String[]{bed.toString(), bam.toString(), data.cytoband.toString(), vcf.toString(), data.fasta.toString()});
        // The insertion is expected to be anchored on 2102, the last base matched before it.
        String anchor = TestData.bases(data.chr7, 2102, 1);
        // The deletion is expected at 2069, the base before the gap, with the four reference bases
        // 2069 to 2072 and only 2069 as the alt.
        assertEquals(List.of("chr7 2069 . " + TestData.bases(data.chr7, 2069, 4) + " " + TestData.bases(data.chr7, 2069, 1),
                "chr7 2102 . " + anchor + " " + anchor + "TG"), calls(vcf, " 150 .*"));
    }

    @Test
    public void readPredicateKeepsMappedReadsByMethod() throws Exception {
        SnppetParamsPredicates params = new SnppetParamsPredicates(Files.createFile(dir.resolve("d.bed")), null, null, false, false);
        SAMRecord read = TestData.read(TestData.header(5000), "r", "chr1", 10, "4M", "ACGT", 0);
        params.setCombinedReadPredicate(r -> false);
        assertFalse(params.getCombinedReadPredicate().test(read), "a predicate that is set is the one used");
        // Setting null is expected to restore the default predicate, which under method 0 drops a
        // read with mapping quality 0.
        params.setCombinedReadPredicate(null);
        Predicate<SAMRecord> method0 = params.getCombinedReadPredicate();
        assertTrue(method0.test(read));
        read.setMappingQuality(0);
        assertFalse(method0.test(read));
        params.setMethod(1);
        assertTrue(params.getCombinedReadPredicate().test(read), "no H0 tag: multiple hits are possible");
        // With an H0 tag of 1, method 1 is expected to reject the MAPQ 0 read.
        read.setAttribute("H0", 1);
        assertFalse(params.getCombinedReadPredicate().test(read));
        read.setMappingQuality(60);
        // An unmapped read is expected to be rejected even at MAPQ 60.
        read.setReadUnmappedFlag(true);
        assertFalse(params.getCombinedReadPredicate().test(read));
    }

    @Test
    public void variantFiltersDropRareAndLowFrequencyAlts() throws Exception {
        // Six G reads and three A reads, and then one C read.
        Var var = bases(6, 3);
        var.addBase((byte) 'C', false, 30, 0, 0);
        // With the threshold 2, the single C read is dropped and the three A reads stay.
        assertTrue(var.applyNumAltsFilter(2));
        assertEquals(List.of((byte) 'A'), List.copyOf(var.getAlts().keySet()));
        // Three A reads fall below an allele frequency of 0.5, which leaves the Var with no alts.
        assertFalse(var.thresholdOnAF(0.5));
        assertTrue(var.isCompletelyFiltered());
        assertFalse(var.applyNumAltsFilter(0), "a filtered variant stays filtered");

        SnppetParamsPredicates params = new SnppetParamsPredicates(Files.createFile(dir.resolve("d.bed")), null, null, true, false);
        params.MakeVariantFilters(0.3, 10, 0.1, 1, 0, 5, 5, -1, true, false);
        // The test expects MakeVariantFilters with these arguments to build five filters.
        assertEquals(5, params.getVariantFilters().size());
        assertTrue(params.getVariantFilters().stream().allMatch(f -> f.test(bases(20, 20))));
        assertFalse(params.getVariantFilters().get(0).test(bases(20, 0)), "a reference site has no alts");
        // Nine alt reads beside twenty reference reads are expected to fail the second filter.
        assertFalse(params.getVariantFilters().get(1).test(bases(20, 9)));

        // each alt is weighed on its own quality
        Var twoAlts = bases(10, 20);
        // Three C reads of quality 30 are added on alternating strands, with the same last two
        // arguments as the A reads.
        IntStream.range(0, 3).forEach(i -> twoAlts.addBase((byte) 'C', i % 2 == 1, 30, 10, 10));
        assertTrue(twoAlts.thresholdOnCallQuality(1));
        // Fields 4 and 5 are ALT and QUAL, one line per alt. A is expected at 22 and C at 30.
        assertEquals(List.of("A 22", "C 30"), Stream.of(twoAlts.toVarString("chr1\t5\t.\t").split("\n"))
                .map(l -> l.split("\t")[4] + " " + l.split("\t")[5]).sorted().collect(Collectors.toList()));
    }

    @Test
    public void genotypeCall() {
        // Ten alt reads and no reference reads give a 1/1 call at quality 255.
        assertEquals("1/1:10,10,0:255", bases(0, 10).getGenotype((byte) 'A'));
        assertEquals("0/0:0,21,21:100", bases(25, 25).getGenotype((byte) 'A'));
        // The same 25/25 counts are expected to give 0/0 before thresholdOnAF and 1/0 after it.
        Var het = bases(25, 25);
        het.thresholdOnAF(0.1);
        assertEquals("1/0:0,21,21:100", het.getGenotype((byte) 'A'));
        // The expected PL values are ten times each likelihood's distance below the best one,
        // -0.1: 0, 9 and 19.
        assertEquals("0/0:0,9,19:10", WindmillModel.getGenotypeIndel(new double[]{-0.1, -1, -2}));
        WindmillModel model = new WindmillModel(2, 0.0001f);
        assertTrue(model.getIndelGenotypeLikelihoods(new int[]{20, 0, 20, 0}, (byte) 3, (byte) 30)[0]
                < model.getIndelGenotypeLikelihoods(new int[]{20, 0, 20, 0}, (byte) 30, (byte) 30)[0], "a poor reference quality lowers 0/0");
        assertTrue(Stream.of("chr1\t5\t.\tA\tC\t12.5", "chr1\t5\t.\tA\tG\t.").sorted(UtilFunctions.vcflineComparator)
                .findFirst().get().endsWith("."), "a missing quality sorts first");
        // G with A is expected to give AG, and N is expected to be refused.
        assertEquals(GeneralizedGenotype.AG, GeneralizedGenotype.createDiploidGenotype((byte) 'G', (byte) 'A'));
        assertThrows(IllegalArgumentException.class, () -> GeneralizedGenotype.createDiploidGenotype((byte) 'N', (byte) 'A'));
    }

    @Test
    public void windowsAndTheirMatchRuns() throws Exception {
        TestData data = new TestData(dir);
        SnppetParamsPredicates params = new SnppetParamsPredicates(data.bed, null, null, true, false);
        ReferenceSequence reference = SequenceFactory.MakeReference(data.fasta.toString());
        // A region with equal start and end is expected to be bad.
        assertTrue(new Wind("chr1\t1000\t1000", reference, params).isBad());
        // The expected offsets are the same as DesignBed gives for this read in
        // PreprocessedStreamerTest.
        assertArrayEquals(new int[]{0, 10, 12, 17, 17, 20}, new Wind("chr1\t1000\t1200", reference, params)
                .getPositionsOfM(TestData.read(TestData.header(5000), "r", "chr1", 1101, "10M2I5=3X", "A".repeat(20), 0)));
    }

    // the records of a VCF, their fields joined by spaces, cut where drop matches
    private static List<String> calls(Path vcf, String drop) throws Exception {
        // Header lines are skipped and only the first eight columns are kept, joined by spaces,
        // before drop is cut away.
        return Files.readAllLines(vcf).stream().filter(l -> !l.startsWith("#"))
                .map(l -> String.join(" ", List.of(l.split("\t")).subList(0, 8)).replaceAll(drop, ""))
                .collect(Collectors.toList());
    }

    // a G reference position with ref G and alt A reads on alternating strands
    private static Var bases(int ref, int alt) {
        // The reference base is G, so addRefBase and addBase below feed G and A counts.
        Var var = new Var((byte) 'G', 1, false);
        for (int i = 0; i < ref; i++) {
            // Odd i is reverse, so the reference reads alternate strands, all at quality 30.
            var.addRefBase((byte) 'G', i % 2 == 1, 30);
        }
        for (int i = 0; i < alt; i++) {
            var.addBase((byte) 'A', i % 2 == 1, 30, 10, 10);
        }
        return var;
    }
}
