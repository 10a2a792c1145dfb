/*
 * Pins down the results of qSM.magic, of the cgr hashing helpers and of qCGR.encode on fixed short
 * sequences. Each assertion records a value the code gives today, so a change to the encoding
 * shows up here as a changed expected number.
 */
package com.telvizo.suresquall.qcgr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.suresquall.snppet.cgr;

import org.junit.jupiter.api.Test;

public class EncodingTest {

    private static final String SEQUENCE = "ACGGCTGCTATCTGCGTACGGTCGACCTAGGATCCATTGACGGTACTTGCAAGCTTAGCCTAGG";

    @Test
    public void magicFindsAQueryInsideTheSequence() {
        qSM sequence = new qSM(SEQUENCE, "ACGT");
        // The query is an exact 30-base piece of SEQUENCE. The test expects 0 in the first entry
        // of the first list, and 1 once the base at offset 24 of SEQUENCE is replaced by T in the
        // query.
        assertEquals(0, sequence.magic(SEQUENCE.substring(10, 40)).get(0).get(0));
        assertEquals(1, sequence.magic(SEQUENCE.substring(10, 24) + "T" + SEQUENCE.substring(25, 40)).get(0).get(0));
        // An empty query is expected to give an empty result, not an error.
        assertTrue(sequence.magic("").isEmpty());
        // a query running past the sequence's end: its match is clipped at the end
        assertEquals(SEQUENCE.length() - 40, sequence.magic(SEQUENCE.substring(40) + "ACGTTG").get(3).get(0));
    }

    @Test
    public void cgrFindsSuffixesAndTheirLength() {
        cgr cgr = new cgr();
        assertTrue(cgr.isSuffix(cgr.hash(chars("GGCTTA")), cgr.hash(chars("TTA"))));
        assertFalse(cgr.isSuffix(cgr.hash(chars("GGCTTA")), cgr.hash(chars("TCA"))));
        // The two strings differ only at their second-to-last base; the expected value is 1.
        assertEquals(1, cgr.rlce(cgr.hash(chars("TTGCTTGGGCA")), cgr.hash(chars("TTGCTTGGGAA"))));
        int[] suffix = cgr.hash(chars("TTA"));
        // isSuffix is called only for its possible effect on suffix, which the next assertion
        // compares with a fresh hash.
        cgr.isSuffix(cgr.hash(chars("GGCTTA")), suffix);
        assertArrayEquals(cgr.hash(chars("TTA")), suffix, "isSuffix leaves its nodes as they are");
        // lower case reads as upper case; an unknown base changes its own bit only
        assertArrayEquals(cgr.hash(chars("GGCTTA")), cgr.hash(chars("ggctta")));
        // N stands where G stands in the left string, and both are expected to give the same rlce
        // against AACGT.
        assertEquals(cgr.rlce(cgr.hash(chars("GACGT")), cgr.hash(chars("AACGT"))), cgr.rlce(cgr.hash(chars("NACGT")), cgr.hash(chars("AACGT"))));
        cgr.AddRefSeq(0, 0, "A".getBytes());
        // AddRefSeq is called before distanceFromRoot; the expected distance for this node is
        // 0.25.
        assertEquals(0.25, cgr.distanceFromRoot(new int[]{1 << 29, 0, 1}), 1e-12);
    }

    @Test
    public void qCGRBinaryEncodingPutsTheLastBaseHighest() {
        // The expected encoding is written as shifted bits: 1 << 30 | 1 << 29, then 1 << 30 | 1 <<
        // 28, then 4.
        assertArrayEquals(new int[]{1 << 30 | 1 << 29, 1 << 30 | 1 << 28, 4}, new qCGR().encode("ACGT", true));
    }

    private static java.util.List<Character> chars(String s) {
        // Boxes each char, since hash takes a List of Character.
        return s.chars().mapToObj(c -> (char) c).collect(java.util.stream.Collectors.toList());
    }
}
