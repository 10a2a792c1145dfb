/*
 * Builds the shared fixture that the variant and streaming tests read. It draws two seeded random
 * chromosomes, plants known bases at 1101, 2100 and 2101 with set, and then writes the FASTA, BED
 * and cytoband files and the BAM into the given directory. Order matters: the bases are planted
 * before the FASTA is written and before any read copies them, so the reads, the written reference
 * and the byte arrays exposed to tests all agree. The static helpers are also used alone by other
 * tests to build their own headers, reads and BAMs.
 */
package com.telvizo.suresquall;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Writes a small reference (chr1, chr7 of 5 kb), a design BED of four 200 bp regions, a cytoband file and an indexed
 * BAM of 50 reads of 100 bp per region, both strands, Q30, MAPQ 60, carrying chr1:1101 G>A in half the reads,
 * chr7:1101 G>A in all, the deletion chr1:2100 TGGC>T and the insertion chr7:2100 A>ATG in 22 reads each.
 */
public class TestData {
    public final Path fasta, bed, cytoband, bam;
    public final byte[] chr1, chr7;

    public TestData(Path dir) throws IOException {
        // The fixed seed makes the bases the same on every run. chr1 is drawn before chr7, so
        // swapping the two calls would change both chromosomes.
        Random random = new Random(7);
        chr1 = randomBases(random);
        chr7 = randomBases(random);
        set(chr1, 1101, "G");
        set(chr7, 1101, "G");
        set(chr1, 2100, "TGGCA");
        set(chr7, 2100, "AC");
        // Written after the set calls, so the FASTA carries the planted G, TGGCA and AC.
        fasta = Files.writeString(dir.resolve("ref.fa"), ">chr1\n" + new String(chr1) + "\n>chr7\n" + new String(chr7) + "\n");
        bed = Files.writeString(dir.resolve("design.bed"),
                "chr1\t1000\t1200\nchr1\t2000\t2200\nchr7\t1000\t1200\nchr7\t2000\t2200\n");
        // Each chromosome gets two bands split at 2500. Only the first letter of the band name, p
        // or q, is used when arms are resolved, so each arm covers 2500 bases.
        cytoband = Files.writeString(dir.resolve("cytoband.txt"), "chr1\t0\t2500\tp11\tgneg\nchr1\t2500\t5000\tq11\tgneg\n"
                + "chr7\t0\t2500\tp11\tgneg\nchr7\t2500\t5000\tq11\tgneg\n");
        // 5000 matches the length randomBases gives each chromosome.
        SAMFileHeader header = header(5000);
        List<SAMRecord> reads = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            // Starts run from 1021 to 1070, so every 100-base read covers position 1101, which
            // lies at offset 80 down to 31 of the read.
            int start = 1021 + i;
            reads.add(read(header, "snp1_" + i, "chr1", start, "100M", snp(chr1, start, i % 2 == 0), i));
            reads.add(read(header, "snp7_" + i, "chr7", start, "100M", snp(chr7, start, true), i));
            start = 2020 + i;
            // This is the number of read bases from start through 2100 inclusive. For example,
            // start 2020 gives 81 matched bases before the indel and 19 after, keeping the read at
            // 100 bases.
            int before = 2100 - start + 1;
            // Only i from 0 to 21 carry the indel, which is 22 reads; the other 28 match the
            // reference.
            boolean indel = i < 22;
            // The 3D skips 2101 to 2103, so the read resumes at 2104. The planted TGGCA makes the
            // deleted bases GGC.
            reads.add(read(header, "del_" + i, "chr1", start, indel ? before + "M3D" + (100 - before) + "M" : "100M",
                    indel ? bases(chr1, start, before) + bases(chr1, 2104, 100 - before) : bases(chr1, start, 100), i));
            // before matched bases, then TG, then 98 minus before bases from 2101 give 100 read
            // bases. The 2M lies only in the read, so the reference span stays at 98 bases.
            reads.add(read(header, "ins_" + i, "chr7", start, indel ? before + "M2I" + (98 - before) + "M" : "100M",
                    indel ? bases(chr7, start, before) + "TG" + bases(chr7, 2101, 98 - before) : bases(chr7, start, 100), i));
        }
        bam = writeBam(dir.resolve("sample.bam"), header, reads);
    }

    public static SAMFileHeader header(int length) {
        SAMFileHeader header = new SAMFileHeader();
        // Only chr1 and chr7 are in the dictionary, both with the same length.
        header.setSequenceDictionary(new SAMSequenceDictionary(List.of(
                new SAMSequenceRecord("chr1", length), new SAMSequenceRecord("chr7", length))));
        // Declaring coordinate order lets the writer below sort the records and build an index,
        // which needs sorted input.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        return header;
    }

    /** A mapped read of quality 30 and MAPQ 60, reverse when i is odd. */
    public static SAMRecord read(SAMFileHeader header, String name, String chr, int start, String cigar, String bases, int i) {
        SAMRecord read = new SAMRecord(header);
        read.setReadName(name);
        read.setReferenceName(chr);
        read.setAlignmentStart(start);
        read.setCigar(TextCigarCodec.decode(cigar));
        read.setReadString(bases);
        // One quality per base, all 30, so the qualities always match the read length.
        byte[] quals = new byte[bases.length()];
        Arrays.fill(quals, (byte) 30);
        read.setBaseQualities(quals);
        read.setMappingQuality(60);
        // Odd i is reverse, so the loops alternate strands read by read.
        read.setReadNegativeStrandFlag(i % 2 == 1);
        return read;
    }

    /** Writes the reads sorted, with the BAM's index beside it. */
    public static Path writeBam(Path bam, SAMFileHeader header, List<SAMRecord> reads) {
        // presorted is false, so the writer sorts records itself and callers may add reads in any
        // order. Closing the writer finishes the BAM and its index.
        try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
            reads.forEach(writer::addAlignment);
        }
        return bam;
    }

    /** The bases from a 1-based position. */
    public static String bases(byte[] chr, int start, int length) {
        // The 1-based start is turned into an array index. bases(chr1, 991, 50) copies indices 990
        // to 1039.
        return new String(chr, start - 1, length);
    }

    private static String snp(byte[] chr, int start, boolean alt) {
        StringBuilder read = new StringBuilder(bases(chr, start, 100));
        if (alt) {
            // 1101 minus start is the read offset of position 1101; start 1021 gives offset 80.
            read.setCharAt(1101 - start, 'A');
        }
        return read.toString();
    }

    private static void set(byte[] chr, int position, String bases) {
        // position - 1 turns the 1-based position into an index. The call overwrites as many bytes
        // as the string holds.
        System.arraycopy(bases.getBytes(), 0, chr, position - 1, bases.length());
    }

    private static byte[] randomBases(Random random) {
        byte[] bases = new byte[5000];
        for (int i = 0; i < bases.length; i++) {
            // Each position is one of A, C, G and T, drawn from the seeded Random.
            bases[i] = (byte) "ACGT".charAt(random.nextInt(4));
        }
        return bases;
    }
}
