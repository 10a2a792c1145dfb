/*
 * Encodes a reference sequence into per-position chaos-game vectors and matches a query against
 * it. encode stores in usm, for each position, forward and backward vectors with one coordinate
 * per alphabet bit plane. magic encodes the query the same way; innerMagic then takes the
 * reference position scoring highest against a seed query position, clamps and extends that match,
 * and recurses on halves of the query while the best segment stays short. The outerMagic overloads
 * compare raw bytes instead.
 */
package com.telvizo.suresquall.qcgr;

import Jama.Matrix;

import com.telvizo.math.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

// Chaos game representation encoding of sequences, with segment matching between two encoded sequences.
public class qSM
{
    private String alphabet = "ATGC";

    /**
     * Plane-by-position matrices that exist only while encode runs; they are cleared once usm
     * holds their rows.
     */
    private Matrix forward, backward;

    private double seed;

    /**
     * A field so the toCGR lambda can read it while it changes from plane to plane.
     */
    private String alph;
    /**
     * Maps each position to [forward, backward]; it is null until encode runs, so earlier lookups
     * throw NullPointerException.
     */
    private ConcurrentHashMap<Integer, List<double[]>> usm;

    private int counter;
    private int seqLength;
    /**
     * Recursion budget for innerMagic: magic resets it, and early exits push it past 100 to stop
     * all further recursion.
     */
    private int loop=0;
    /**
     * Caps extension steps at 200 per innerMagic call, counted across both directions.
     */
    private int loopI=0;

    private String seq;

    public String getSeq()
    {
        return seq;
    }

    public void setSeq(String seq)
    {
        this.seq = seq;
    }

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

    private Function<Integer, Integer> modulo = p ->
    {
        return p == 0 ? 1 : 0;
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

    /**
     * Falls back to {0, 0} when start is out of range or has no stored vector; distCGR reads two
     * coordinates, so the fallback can still be compared.
     */
    public double[] getForward(int start)
    {

        if (start < usm.size() && start >= 0 && usm.get(start) != null && !usm.get(start).isEmpty() && usm.get(start).get(0) != null && usm.get(start).get(0).length != 0)
        {
            return usm.get(start).get(0);
        } else
        {
            return new double[]{0d, 0d};
        }
    }

    public double[] getBackward(int start)
    {

        if (start < usm.size() && start >= 0 && usm.get(start) != null && !usm.get(start).isEmpty() && usm.get(start).get(1) != null && usm.get(start).get(1).length != 0)
        {
            return usm.get(start).get(1);
        } else
        {
            return new double[]{0d, 0d};
        }
    }

    public qSM()
    {

    }

    /**
     * An empty seq only prints a message and leaves usm null; exceptions from encode are printed,
     * not thrown.
     */
    public qSM(String seq, String alphabet)
    {
        this.seq = seq;
        this.setAlphabet(alphabet);
        try
        {
            if (!seq.isEmpty())
            {
                this.encode(seq);
            } else
            {
                System.out.println("empty seq");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        seqLength = seq.length();
    }

    /**
     * Stores seq without encoding it, which is enough for outerMagic; magic needs encode to run
     * first.
     */
    public qSM(String seq)
    {
        this.seq = seq;
        seqLength = seq.length();
        //fix the alphabet to ACGTN
        setAlphabet("ACGTN");
    }

    /**
     * Returns five lists: list 1 holds each segment's reference start, list 2 its query start,
     * list 3 its length, list 4 one entry with the index of the longest segment, and list 0 a
     * final flag that is 0 only when a single segment covers the whole query. An empty query gives
     * an empty list.
     */
    public List<TIntList> magic(String querySequence)
    {
        List<TIntList> nullRet = new ArrayList<>();
        if (!querySequence.isEmpty() && querySequence.length() != 0)
        {
            qSM query = new qSM(querySequence, alphabet);
            List<TIntList> OutSeg = new ArrayList<>();
            TIntArrayList StartSeq = new TIntArrayList();
            TIntArrayList EndSeq = new TIntArrayList();
            TIntArrayList StartSSM = new TIntArrayList();
            TIntArrayList EndSSM = new TIntArrayList();
            TIntList BestIndex = new TIntArrayList();
            BestIndex.add(0);

            OutSeg.add(StartSeq);
            OutSeg.add(EndSeq);
            OutSeg.add(StartSSM);
            OutSeg.add(EndSSM);
            OutSeg.add(BestIndex);
            // innerMagic leaves loop at a sentinel value, so without this reset a later call would
            // never recurse.
            this.loop = 0;
            OutSeg = innerMagic(0, querySequence.length(), query, OutSeg, -1);
            boolean cond = OutSeg.get(2).size() == 1 && OutSeg.get(2).get(0) == 0 && OutSeg.get(3).get(0) == querySequence.length();
            OutSeg.get(0).add(cond ? 0 : 1);

            return OutSeg;

        } else
        {
            return nullRet;
        }
    }

    /**
     * A minLen below zero means half the range; the seed query position is start + minSubSeqLen.
     */
    private List<TIntList> innerMagic(int start, int stop, qSM query, List<TIntList> OutSeg, int minLen)
    {
        int minSubSeqLen = -1;
        if (minLen < 0.0)
        {
            minSubSeqLen = (stop - start) / 2;
        } else
        {
            minSubSeqLen = minLen;
        }
        // Ends the search; the large loop value also stops every pending level from recursing.
        if (minSubSeqLen == 0.0 || start == stop)
        {
            this.loop = 10000000;
            return OutSeg;
        }
        int seedSSM = start + minSubSeqLen;
        final int radius = 32;
        // Scores a reference position by its forward plus backward agreement with the query seed;
        // a higher score means closer.
        Function<Integer, Double> distanceToSeed = h -> distCGR(getForward(h), query.getForward(seedSSM))
                + distCGR(getBackward(h), query.getBackward(seedSSM));

        // Element 0 of the result is used as the match length and element 1 as the reference
        // position.
        TIntList MaxDistBest_SSM_Original
                = Utils.max2(usm.keySet().stream().map(distanceToSeed).mapToInt(e -> e.intValue()));
        if (MaxDistBest_SSM_Original == null || MaxDistBest_SSM_Original.isEmpty())
        {
            loop = 100000;
            return OutSeg;
        }
        loopI = 0;

        TIntList MaxDistBest_SSM = MaxDistBest_SSM_Original;
        if (MaxDistBest_SSM.get(0) > 0)
        {
            MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) - 1);
        }
        int oldSegs = OutSeg.get(2).size();
        // change is how far the match reaches left of the seed: the forward score minus one.
        int change = (int) distCGR(getForward(MaxDistBest_SSM.get(1)), query.getForward(seedSSM));
        if (change > 0)
        {
            change -= 1;
        }
        int change2 = MaxDistBest_SSM.get(1) - change;
        OutSeg.get(1).add(change2);
        // Clamps a negative reference start to 0 and shortens the length by the overshoot:
        // position 3 with change 5 gives -2, so the start becomes 0, the length drops by 2 and
        // change becomes 3.
        if (change2 < 0)
        {
            MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) - (change - MaxDistBest_SSM.get(1)));
            change = MaxDistBest_SSM.get(1);
            OutSeg.get(1).set(oldSegs, 0);
        }
        int g = OutSeg.get(1).get(oldSegs);
        // Keeps the segment inside the reference: start 10, length 8 and seqLength 15 give length
        // 5.
        if (g + MaxDistBest_SSM.get(0) > seqLength)
        {
            MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) - (g + MaxDistBest_SSM.get(0) - seqLength));
        }
        change2 = seedSSM - change;
        OutSeg.get(2).add(change2);
        // Applies the same clamp on the query side, then resets the reference start to keep its
        // offset from the query start.
        if (change2 < 0)
        {
            MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) - (change - seedSSM));
            change2 = seedSSM;
            OutSeg.get(2).set(oldSegs, 0);
            OutSeg.get(1).set(oldSegs, MaxDistBest_SSM.get(1) - change2);
        }
        change2 = OutSeg.get(2).get(oldSegs);
        if (change2 + MaxDistBest_SSM.get(0) > query.seqLength)
        {
            MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) - (change2 + MaxDistBest_SSM.get(0) - query.seqLength));
        }
        // extend the match to the left, then to the right
        if (MaxDistBest_SSM.get(0) > radius)
        {
            // Left step: the forward score at both starts minus one, capped so neither start drops
            // below 0; the right step mirrors it with backward scores at the segment ends.
            change2 = (int) (distCGR(getForward(OutSeg.get(1).get(oldSegs)), query.getForward(OutSeg.get(2).get(oldSegs))) - 1);
            change2 = Math.min(change2, Math.min(OutSeg.get(1).get(oldSegs), OutSeg.get(2).get(oldSegs)));
            while (change2 > 0 && loopI < 200)
            {
                OutSeg.get(1).set(oldSegs, OutSeg.get(1).get(oldSegs) - change2);
                OutSeg.get(2).set(oldSegs, OutSeg.get(2).get(oldSegs) - change2);
                MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) + change2);
                //recalculate change2
                change2 = (int) (distCGR(getForward(OutSeg.get(1).get(oldSegs)), query.getForward(OutSeg.get(2).get(oldSegs))) - 1);
                change2 = Math.min(change2, Math.min(OutSeg.get(1).get(oldSegs), OutSeg.get(2).get(oldSegs)));
                loopI++;
            }
            change2 = (int) (distCGR(getBackward(OutSeg.get(1).get(oldSegs) + MaxDistBest_SSM.get(0) - 1), query.getBackward(OutSeg.get(2).get(oldSegs) + MaxDistBest_SSM.get(0) - 1)) - 1);
            change2 = Math.min(change2, Math.min(seqLength - OutSeg.get(1).get(oldSegs), query.seqLength - OutSeg.get(2).get(oldSegs)) - MaxDistBest_SSM.get(0));
            while (change2 > 0 && loopI < 200)
            {
                MaxDistBest_SSM.set(0, MaxDistBest_SSM.get(0) + change2);
                change2 = (int) (distCGR(getBackward(OutSeg.get(1).get(oldSegs) + MaxDistBest_SSM.get(0) - 1), query.getBackward(OutSeg.get(2).get(oldSegs) + MaxDistBest_SSM.get(0) - 1)) - 1);
                change2 = Math.min(change2, Math.min(seqLength - OutSeg.get(1).get(oldSegs), query.seqLength - OutSeg.get(2).get(oldSegs)) - MaxDistBest_SSM.get(0));
                loopI++;
            }

        }
        // List 4 keeps the longest segment; on a tie the earlier one stays.
        OutSeg.get(3).add(MaxDistBest_SSM.get(0));
        if (MaxDistBest_SSM.get(0) > OutSeg.get(3).get(OutSeg.get(4).get(0)))
        {
            OutSeg.get(4).set(0, oldSegs);
        }
        // While the best segment is too short, searches both halves with half the length: start 0,
        // stop 17 and length 8 recurse on (0, 4) and (5, 17) with length 4.
        if (OutSeg.get(3).get(OutSeg.get(4).get(0)) < minSubSeqLen && minSubSeqLen > 1 && this.loop < 100)
        {
            int minLenInner = minSubSeqLen / 2;
            this.loop++;
            OutSeg = innerMagic(start, start + minLenInner, query, OutSeg, minLenInner);
            OutSeg = innerMagic(start + minLenInner + 1, stop, query, OutSeg, minLenInner);
        }
        return OutSeg;
    }

    /**
     * Counts the doublings that keep the rounded values equal: 0.25 and 0.375 agree at scales 1
     * and 2 but round to 1 and 2 at scale 4, giving 2. Equal values run until the scale overflows
     * and give 64.
     */
    public double LNorm(double t, double e)
    {
        int i = 0;
        double a = Math.pow(2, i);
        while (!Double.isInfinite(a) && Math.round(t * a) == Math.round(e * a))
        {
            i++;
            a = Math.pow(2, i);
        }
        if (Double.isInfinite(a))
        {
            i = 64;
        }
        return i;
    }

    /**
     * Takes the smaller count over coordinates 0 and 1 only, so a larger result means closer; both
     * arrays need at least two entries.
     */
    public double distCGR(double[] t, double[] e)
    {
        return IntStream.range(0, 2).mapToDouble(i -> LNorm(t[i], e[i])).reduce((a, b) -> Math.min(a, b)).getAsDouble();
    }

    /**
     * The parameter hides the seq field, which stays unchanged; seq must be non-empty, since each
     * plane's last bit seeds its recurrences.
     */
    public void encode(String seq)
    {
        int s = alphabet.length();
        int n = seq.length();
        seqLength = n;
        // d, which is Utils.log2 of the alphabet size rounded up, counts the bit planes; for ACGT
        // with d = 2, plane 0 collects AC and plane 1 collects AG.
        int d = (int) Math.ceil(Utils.log2(s)), shift = (int) Math.pow(2, d);
        int[][] pcgr = new int[d][n];
        forward = new Matrix(d, n);
        backward = new Matrix(d, n);
        for (int di = 0; di < d; di++)
        {
            alph = "";
            shift /= 2;
            for (int i = 0; i < alphabet.length(); i += 2 * shift)
            {
                alph += alphabet.substring(i, Math.min(i + shift, s - 1));
            }
            IntUnaryOperator toCGR = z ->
            {

                // The sequence letter is used as a regular expression against each plane letter,
                // so a plain letter matches only itself; a letter found in alph gives bit 0,
                // otherwise 1.
                IntUnaryOperator sm = x -> alph.substring(x, x + 1).matches(seq.substring(z, z + 1)) ? 1 : 0;
                int sub = IntStream.range(0, alph.length()).map(sm).reduce((a, b) -> a + b).getAsInt();
                return sub > 0 ? 0 : 1;
            };
            pcgr[di] = IntStream.range(0, n).sequential().map(toCGR).toArray();
            try
            {
                forward(pcgr[di], pcgr[di][pcgr[di].length - 1], 0, di);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            backward(pcgr[di], pcgr[di][pcgr[di].length - 1], 0, di);
            pcgr[di] = null;
        }
        forward = forward.transpose();
        backward = backward.transpose();

        usm = new ConcurrentHashMap<>();

        IntConsumer out = z ->
        {
            List<double[]> tmp = new ArrayList<>();
            tmp.add(forward.getArray()[z]);
            tmp.add(backward.getArray()[z]);
            usm.put(z, tmp);
        };

        IntStream.range(0, n).forEach(out);

        forward = null;
        backward = null;
    }

    /**
     * Reads binary digits by doubling until the value is whole, emitting 1 and subtracting 1 when
     * it is above 1: 0.375 gives 0 at 0.75, 1 at 1.5, then stops at 1.0.
     */
    public int[] decodeIndex(double idx)
    {
        IntStream.Builder b = IntStream.builder();
        while ((idx *= 2) != Math.round(idx))
        {// binary conversion!!
            if (idx > 1)
            {
                b.add(1);
                idx -= 1;
            } else
            {
                b.add(0);
            }
        }
        return b.build().toArray();
    }

    /**
     * Uses only the first two values, mapping each digit pair to 2*first + second; for ACGT this
     * matches the plane bits from encode, so T with bits 1 and 1 is index 3.
     */
    public String decode(double[] idxL)
    {
        StringBuilder sb = new StringBuilder();
        List<int[]> idxL2 = Arrays.stream(idxL).boxed().map(e -> decodeIndex(e)).collect(Collectors.toList());
        int len = Math.min(idxL2.get(0).length, idxL2.get(1).length);
        IntConsumer go = c ->
        {
            int f = idxL2.get(1)[c] + 2 * idxL2.get(0)[c];
            sb.append(alphabet.charAt(f));
        };
        IntStream.range(0, len).forEachOrdered(go);
        return sb.toString();
    }

    /**
     * Fills the row back to front, so backward[column][k] depends on position k and the positions
     * after it.
     */
    private void backward(int[] ucgr, double lastReal, int level, int column)
    {
        int len = ucgr.length;
        int[] ubcgr = IntStream.range(0, len).map(z -> ucgr[len - z - 1]).toArray();

        backward.set(column, len - 1, lastReal + (ubcgr[0] - lastReal) / 2);

        for (int i = 1; i < len; i++)
        {
            backward.set(column, len - i - 1, backward.get(column, len - i) + (ubcgr[i] - backward.get(column, len - i)) / 2);
        }

        double lastRealNew = backward.get(column, 0);
        // Repeats from the new end value until it stops changing or level reaches 64; each pass
        // scales the start's influence by 2^-len, so the values settle on a start equal to their
        // own end.
        if (lastReal != lastRealNew & level < 64)
        {
            this.backward(ucgr, lastRealNew, level + 1, column);
        }

    }

    private void forward(int[] ucgr, double lastReal, int level, int column)
    {
        int len = ucgr.length;
        forward.set(column, 0, lastReal + (ucgr[0] - lastReal) / 2);
        for (int i = 1; i < len; i++)
        {
            forward.set(column, i, forward.get(column, i - 1) + (ucgr[i] - forward.get(column, i - 1)) / 2);
        }

        double lastRealNew = forward.get(column, len - 1);
        if (lastReal != lastRealNew & level < 64)
        {
            this.forward(ucgr, lastRealNew, level + 1, column);
        }
    }

    /**
     * Adds the forward and backward counts and subtracts one, never going below 0: 5 and 3 give 7.
     */
    public double dist(List<double[]> A, List<double[]> B)
    {
        return Math.max(distCGR(A.get(0), B.get(0)) + distCGR(A.get(1), B.get(1)) - 1, 0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        qSM cgr2 = new qSM();
        cgr2.setAlphabet("ACGT");
        cgr2.encode("acggctgctatctgcgtacggtcgac".toUpperCase());
        String tt = "atctgcgtacggtcgac";
        System.out.println(tt.length());

        cgr2.magic(tt.toUpperCase());
    }

    /**
     * Returns the reference positions in [sx, ex) where the bytes of this.seq differ from the
     * query: seq ACGT, sx 1, ex 3 and query C, A give [2]. Unequal lengths throw.
     */
    public int[] outerMagic(IntStream p, int sx, int ex) throws Exception
    {
        byte[] ref = this.seq.getBytes();
        int[] ref2 = IntStream.range(sx, ex).sequential().map(e -> ref[e]).toArray();

        int[] qry = p.toArray();
        int limit = qry.length;
        if (limit != ref2.length)
        {
            throw new Exception("incompatible regions");
        }
        // positions where the reference region differs from the query
        int[] ret = IntStream.range(0, limit).filter(i -> ref2[i] != qry[i]).map(e -> sx + e).toArray();
        return ret;
    }

    /**
     * Indices are relative to the arrays, with no offset.
     */
    public int[] outerMagic(byte[] qry1, byte[] qry2) throws Exception
    {
        if (qry1.length != qry2.length)
        {
            throw new Exception("incompatible regions");
        }
        return IntStream.range(0, qry2.length).filter(e -> qry2[e] != qry1[e]).toArray();
    }
}
