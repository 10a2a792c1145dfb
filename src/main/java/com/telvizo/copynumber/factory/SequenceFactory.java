/*
 * Reads each record of a FASTA file into memory and upper-cases its bases once, so lookups need no
 * conversion, then keys them by name in a ReferenceSequence.
 */
package com.telvizo.copynumber.factory;

import com.telvizo.copynumber.entities.ReferenceSequence;

import htsjdk.samtools.reference.FastaSequenceFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SequenceFactory {

    public static ReferenceSequence MakeReference(String fastaPath) {
        Map<String, byte[]> sequences = new HashMap<>();
        try (FastaSequenceFile fasta = new FastaSequenceFile(new File(fastaPath), true)) {
            for (htsjdk.samtools.reference.ReferenceSequence s = fasta.nextSequence(); s != null; s = fasta.nextSequence()) {
                // A later record with the same name replaces an earlier one.
                sequences.put(s.getName(), s.getBaseString().toUpperCase().getBytes());
            }
        }
        return new ReferenceSequence(sequences);
    }
}
