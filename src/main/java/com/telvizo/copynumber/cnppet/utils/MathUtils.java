package com.telvizo.copynumber.cnppet.utils;

import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;

import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MathUtils {

    /**
     * One record per sequence of the BAM header's dictionary, in its order; with resolveArms each gets its arms
     * from a UCSC cytoband file (chrom, start, end, band name such as p36.33, stain) as splits.
     */
    public static Stream<ChromosomeArmSequenceRecord> getResolvedDictionary(String bamPath, Path cytobandPath, boolean resolveArms) throws IOException {
        List<String[]> bands = resolveArms ? Files.readAllLines(cytobandPath).stream().map(l -> l.split("\t")).filter(f -> f.length >= 4 && !f[3].isEmpty()).collect(Collectors.toList()) : List.of();
        return SamReaderFactory.makeDefault().getFileHeader(new File(bamPath)).getSequenceDictionary().getSequences().stream().map(s -> {
            ChromosomeArmSequenceRecord record = new ChromosomeArmSequenceRecord(s.getSequenceName(), s.getSequenceLength());
            Map<Character, int[]> arms = new TreeMap<>();
            bands.stream().filter(f -> f[0].equals(s.getSequenceName())).forEach(f -> {
                int[] span = arms.computeIfAbsent(f[3].charAt(0), arm -> new int[]{Integer.MAX_VALUE, 0});
                span[0] = Math.min(span[0], Integer.parseInt(f[1]));
                span[1] = Math.max(span[1], Integer.parseInt(f[2]));
            });
            arms.forEach((arm, span) -> record.getSplits().add(new ChromosomeArmSequenceRecord(s.getSequenceName() + arm, span[1] - span[0])));
            return record;
        });
    }
}
