/*
 * Checks the helpers in Utils against small hand-worked inputs: chromosome names as numbers, first
 * maximum, sorted unique values, base-2 floor logarithm and log10 normalization.
 */
package com.telvizo.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

public class UtilsTest {

    @Test
    public void chromosomeNamesAsNumbers() {
        assertEquals(List.of(7, 7, 23, 24, 25, 25, -1), Arrays.stream(new String[]{"chr7", "7", "chrX", "Y", "chrM", "MT", "chrUn_gl000220"})
                .map(Utils::ChrAsInt).collect(Collectors.toList()));
    }

    @Test
    public void maxAndUniqueAndNormalize() {
        // The 9 occurs at index 1 and again at index 3; max2 is expected to report the first
        // index, 1.
        assertArrayEquals(new int[]{9, 1}, Utils.max2(IntStream.of(3, 9, 2, 9)).toArray());
        assertTrue(Utils.max2(IntStream.empty()).isEmpty());
        assertArrayEquals(new int[]{0, 4, 7}, Utils.unique(new int[]{7, 0, 4, 7, 0}));
        // Worked case: the inputs are log10 of 0.001 and 0.009, so after normalization they become
        // 1/10 and 9/10.
        assertArrayEquals(new double[]{0.1, 0.9}, Utils.logNormalize(new double[]{-3, Math.log10(9) - 3}, false, false), 1e-12);
        assertArrayEquals(new double[]{-1, Math.log10(0.9)}, Utils.logNormalize(new double[]{-3, Math.log10(9) - 3}, true, false), 1e-12);
        assertEquals(-1, Utils.binlog(0));
        // Setting bit 29 plus the low bits of 5 keeps bit 29 as the highest set bit, so the floor
        // of log2 is 29.
        assertEquals(29, Utils.binlog(1 << 29 | 5));
    }
}
