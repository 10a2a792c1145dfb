package com.telvizo.copynumber.entities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * The sequences of a reference genome, upper case, by name; read only, so it may be shared by threads.
 */
public class ReferenceSequence {
    private final Map<String, byte[]> sequences;

    public ReferenceSequence(Map<String, byte[]> sequences) {
        this.sequences = sequences;
    }

    /**
     * @return the bases from start to stop, 0-based, stop excluded
     */
    public byte[] getSequenceUpperCase(String chr, int start, int stop) throws IOException {
        byte[] sequence = sequences.get(chr);
        if (sequence == null) {
            throw new IOException("no sequence " + chr + " in the reference");
        }
        return Arrays.copyOfRange(sequence, start, Math.min(stop, sequence.length));
    }
}
