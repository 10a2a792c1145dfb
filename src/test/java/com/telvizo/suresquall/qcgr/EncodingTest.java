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
        assertEquals(0, sequence.magic(SEQUENCE.substring(10, 40)).get(0).get(0));
        assertEquals(1, sequence.magic(SEQUENCE.substring(10, 24) + "T" + SEQUENCE.substring(25, 40)).get(0).get(0));
        assertTrue(sequence.magic("").isEmpty());
    }

    @Test
    public void cgrFindsSuffixesAndTheirLength() {
        cgr cgr = new cgr();
        assertTrue(cgr.isSuffix(cgr.hash(chars("GGCTTA")), cgr.hash(chars("TTA"))));
        assertFalse(cgr.isSuffix(cgr.hash(chars("GGCTTA")), cgr.hash(chars("TCA"))));
        assertEquals(1, cgr.rlce(cgr.hash(chars("TTGCTTGGGCA")), cgr.hash(chars("TTGCTTGGGAA"))));
    }

    @Test
    public void qCGRBinaryEncodingPutsTheLastBaseHighest() {
        assertArrayEquals(new int[]{1 << 30 | 1 << 29, 1 << 30 | 1 << 28, 4}, new qCGR().encode("ACGT", true));
    }

    private static java.util.List<Character> chars(String s) {
        return s.chars().mapToObj(c -> (char) c).collect(java.util.stream.Collectors.toList());
    }
}
