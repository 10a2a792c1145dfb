/*
 * Encodes a sequence string as chaos-game coordinates in one of two modes. Binary mode pushes each
 * letter's two bits from chr2idx into two ints and stores the length in a third. The other mode
 * splits the alphabet into bit planes, turns each position into a 0 or 1 per plane, and keeps
 * forward and backward coordinate arrays per plane in the fields.
 */
package com.telvizo.suresquall.qcgr;

import com.telvizo.math.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

// Chaos game representation (CGR) encoding of sequences over a configurable alphabet.
public class qCGR
{
    private String alphabet = "ATGC";
    private int shift = 30;
    private List<double[]> forward;
    private double seed;
    private ArrayList<Object> backward;

    /**
     * A field rather than a local, because the toCGR lambda reads it while it is rebuilt for every
     * plane.
     */
    private String alph;

    /**
     * Maps A, C, G and T to the bit pairs 00, 01, 10 and 11, and any other code to -1, -1.
     */
    public static Function<Integer, int[]> chr2idx = l ->
    {
        int[] idx = new int[2];
        switch ((char) l.intValue())
        {
            case 'A':
                idx[0] = 0;
                idx[1] = 0;
                break;
            case 'C':
                idx[0] = 0;
                idx[1] = 1;
                break;
            case 'G':
                idx[0] = 1;
                idx[1] = 0;
                break;
            case 'T':
                idx[0] = 1;
                idx[1] = 1;
                break;
            default:
                idx[0] = -1;
                idx[1] = -1;
        }
        return idx;
    };

    /**
     * @return the alphabet
     */
    public String getAlphabet()
    {
        return alphabet;
    }

    /**
     * @param alphabet the alphabet to set
     */
    public void setAlphabet(String alphabet)
    {
        this.alphabet = alphabet;
    }

    public int[] encode(String seq, boolean binary)
    {
        if (binary)
        {
            int[] idx =
            {
                0, 0, 0
            };
            Consumer<int[]> usm = l ->
            {
                // Each letter enters at bit 30 after a right shift, so for AC the bit of C ends at
                // 30 and the bit of A at 29.
                idx[0] = idx[0] >> 1 | l[0] << shift;
                idx[1] = idx[1] >> 1 | l[1] << shift;
            };
            seq.chars().boxed().sequential().map(chr2idx).forEachOrdered(usm);
            idx[2] = seq.length();
            return idx;

        } else
        {

            int s = alphabet.length();
            int n = seq.length();

            int d = (int) Math.ceil(Utils.log2(s)), shift = (int) Math.pow(2, d);
            int[][] pcgr = new int[d][n];
            forward = new ArrayList<>();
            backward = new ArrayList<>();

            for (int di = 0; di < d; di++)
            {
                alph = "";
                shift /= 2;
                // With ACGT and d = 2, plane 0 collects AC and plane 1 collects AG, giving each
                // letter a distinct bit pair.
                for (int i = 0; i < alphabet.length(); i += 2 * shift)
                {
                    alph += alphabet.substring(i, Math.min(i + shift, s - 1));
                }

                IntUnaryOperator toCGR = z -> alph.contains(seq.substring(z, z + 1)) ? 0 : 1;
                pcgr[di] = IntStream.range(0, n).sequential().map(toCGR).toArray();
                forward.add(forward(pcgr[di]));
                backward.add(backward(pcgr[di]));
            }

            // The plane encodings stay in forward and backward; this returned pair is always zero.
            return new int[]
            {
                0, 0
            };
        }

    }

    /**
     * Runs the same recurrence as forward on the reversed plane, so res[k] describes position
     * len-1-k.
     */
    private double[] backward(int[] ucgr)
    {
        int len = ucgr.length;
        int[] ubcgr = IntStream.range(0, len).map(z -> ucgr[len - z - 1]).toArray();
        double[] res = new double[ubcgr.length];

        seed = Math.random();
        res[0] = seed + (ubcgr[0] - seed) / 2d;
        IntStream.range(0, len).sequential().forEach(e -> seed += (ubcgr[e] - seed) / 2d);
        IntStream.range(1, len).sequential().forEach(e -> res[e] = res[e - 1] + (ubcgr[e] - res[e - 1]) / 2d);

        return res;
    }

    /**
     * Each point lies halfway between the previous one and the current bit: seed 0.5 with bits 1,
     * 0 gives 0.75, then 0.375. An empty plane throws at res[0].
     */
    private double[] forward(int[] ucgr)
    {
        double[] res = new double[ucgr.length];
        seed = Math.random();
        res[0] = (seed + (ucgr[0] - seed) / 2d);
        int len = ucgr.length;
        IntStream.range(0, len).sequential().forEach(e -> seed += (ucgr[e] - seed) / 2d);
        IntStream.range(1, len).sequential().forEach(e -> res[e] = res[e - 1] + (ucgr[e] - res[e - 1]) / 2d);
        return res;
    }

    public static void main(String[] args)
    {
        qCGR cgr2 = new qCGR();
        cgr2.setAlphabet("ACGT");
        cgr2.encode("acggctgctatctgcgtacggtcgac".toUpperCase(), false);
    }
}
