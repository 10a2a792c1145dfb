package com.telvizo.math;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.stream.IntStream;

public class Utils {

    /**
     * "chr7" and "7" give 7; X, Y and M (or MT) give 23, 24 and 25; any other name gives -1.
     */
    public static int ChrAsInt(String chr) {
        String name = chr.toUpperCase().replaceFirst("^CHR", "");
        switch (name) {
            case "X":
                return 23;
            case "Y":
                return 24;
            case "M":
            case "MT":
                return 25;
            default:
                return name.matches("\\d+") ? Integer.parseInt(name) : -1;
        }
    }

    public static int[] unique(int[] values) {
        return Arrays.stream(values).distinct().sorted().toArray();
    }

    // floor of log2, -1 for 0
    public static int binlog(int value) {
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    public static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public static double log10(double value) {
        return Math.log10(value);
    }

    /**
     * @return the largest value and the index where it first stands; empty for an empty stream
     */
    public static TIntList max2(IntStream values) {
        int[] array = values.toArray();
        TIntList result = new TIntArrayList();
        int index = IntStream.range(0, array.length).reduce((a, b) -> array[b] > array[a] ? b : a).orElse(-1);
        if (index >= 0) {
            result.add(array[index]);
            result.add(index);
        }
        return result;
    }

    /**
     * Normalizes log10 likelihoods: shifted so that the largest is 0 when kept in log space, otherwise
     * probabilities that sum to 1, or their log10 when takeLog10OfOutput is set.
     */
    public static double[] logNormalize(double[] log10Values, boolean takeLog10OfOutput, boolean keepInLogSpace) {
        double max = Arrays.stream(log10Values).max().orElse(0.0);
        double[] shifted = Arrays.stream(log10Values).map(v -> v - max).toArray();
        if (keepInLogSpace) {
            return shifted;
        }
        double[] normalized = Arrays.stream(shifted).map(v -> Math.pow(10, v)).toArray();
        double sum = Arrays.stream(normalized).sum();
        Arrays.setAll(normalized, i -> normalized[i] / sum);
        return takeLog10OfOutput ? Arrays.stream(normalized).map(Math::log10).toArray() : normalized;
    }
}
