/*
 * Holds one target region of a chromosome with its reference bases and a per-base counter, and
 * tallies how reads cover it. Either constructor stores the bases, builds the qSM from them with
 * the alphabet "ACGT", and creates one counter set to 0 for each offset from 0 to stop-start-1.
 * For each read, add(SAMRecord) asks getPositionsOfM for the read offsets of the read's aligned
 * blocks inside the region. It joins the read bases of each block into a string and passes that
 * string to fmr.magic. On a qualifying result it increments the counters of the reference offsets
 * that the block covers.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.math.Utils;
import com.telvizo.suresquall.interfaces.Location;
import com.telvizo.suresquall.qcgr.qSM;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

public class DesignBed implements Location {

    /**
     * Upper-case reference bases from start to stop when the region is built from a line, or the
     * array passed to the second constructor, stored as given.
     */
    private byte[] seq;
    private double seqIndex;
    private boolean bad = false;
    private String Chr;
    private int ChrIndex;
    private int start;
    private int stop;
    private qSM fmr = null;
    /**
     * Keys are offsets from start, and each value holds a single count at index 0. Only keys 0 to
     * stop-start-1 exist, so the offsets that add computes must fall in that range to be counted.
     */
    ConcurrentHashMap<Integer, TIntList> matchCounts = new ConcurrentHashMap<>();

    public qSM getFmr() {
        return fmr;
    }

    public void setFmr(qSM fmr) {
        this.fmr = fmr;
    }
    @Override
    public boolean isBad() {
        return bad;
    }

    public byte[] getSeq() {
        return seq;
    }

    public void setSeq(byte[] seq) {
        this.seq = seq;
    }

    public double getSeqIndex() {
        return seqIndex;
    }

    public void setSeqIndex(double seqIndex) {
        this.seqIndex = seqIndex;
    }

    private void setBad(boolean bad) {
        this.bad = bad;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getStop() {
        return stop;
    }

    @Override
    public String getChrString() {
        return Chr;
    }

    @Override
    public int getChr() {
        return ChrIndex;
    }

    public DesignBed() {

    }

    /**
     * Parses a tab-separated line whose first three fields are chromosome, start and stop, and
     * fetches the upper-case reference bases between start and stop. An empty line, fewer than
     * three fields, start equal to stop, or an IOException from the reference marks the region bad
     * and returns before any counter is created. A non-numeric start or stop throws
     * NumberFormatException out of the constructor.
     */
    public DesignBed(String line, ReferenceSequence seq) {
        if (line == null || line.isEmpty()) {
            setBad(true);
            return;
        }
        String[] f = line.split("\t");
        if (f == null || f.length < 3) {
            setBad(true);
            return;
        }
        this.Chr = f[0];
        // getChr returns this number, and PreprocessedStreamer groups regions by it, so it must
        // match what Utils.ChrAsInt gives for the dictionary's sequence names.
        this.ChrIndex = Utils.ChrAsInt(f[0]);
        this.start = Integer.parseInt(f[1]);
        this.stop = Integer.parseInt(f[2]);
        if(start == stop){
            setBad(true);
            return;
        }
        try {
            this.seq = seq.getSequenceUpperCase(Chr, start, stop);
        } catch (IOException ex) {
            ex.printStackTrace();
            setBad(true);
            return;
        }
        if (fmr == null) {
            try {
                fmr = new qSM(new String(seq.getSequenceUpperCase(Chr, start, stop)), "ACGT");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // One counter per base: for start 100 and stop 110 this creates keys 0 to 9, each holding
        // [0].
        IntConsumer action = (int element) -> {
            matchCounts.put(element, new TIntArrayList());
            matchCounts.get(element).add(0);

        };
        IntStream.range(0, (stop - start)).forEach(action);

    }
    /**
     * Builds a region from given bases without any of the checks above, so it is never marked bad;
     * an end below start creates no counters.
     */
    public DesignBed(String chr, int start, int end, byte[] seq) {

        this.Chr = chr;
        this.ChrIndex = Utils.ChrAsInt(chr);
        this.start = start;
        this.stop = end;

        this.seq = seq;
        if (fmr == null) {
            fmr = new qSM(new String(seq), "ACGT");
        }

        IntConsumer action = (int element) -> {
            matchCounts.put(element, new TIntArrayList());
            matchCounts.get(element).add(0);

        };
        IntStream.range(0, (end - start)).forEach(action);

    }

    @Override
    public Location add(Location interval) {
        return null;
    }

    /**
     * Returns this in every case. A read with no M, = or X block changes nothing, and so does a
     * read where start plus the first block's read offset lies past the read's alignment end.
     */
    @Override
    public Location add(SAMRecord r) {
        int[] positions = getPositionsOfM(r);
        if (positions == null || start + positions[0] > r.getAlignmentEnd()) {
            return this;
        }
        byte[] readSeq = r.getReadBases();
        if (positions.length % 2 != 0) {
            // close the last open range at the read length
            int[] positions2 = new int[positions.length + 1];
            System.arraycopy(positions, 0, positions2, 0, positions.length);
            positions2[positions2.length - 1] = r.getReadLength();
            positions = positions2;
        }
        for (int i = 0; i < positions.length; i = i + 2) {
            StringBuilder sb = new StringBuilder();
            // Stops at the first block longer than the read's bases, leaving that block and the
            // ones after it uncounted.
            if ((positions[i + 1] - positions[i]) > readSeq.length) {
                break;
            }
            IntStream.range(positions[i], positions[i + 1]).sequential().forEach(ii -> {
                sb.append(getBaseOnRead(ii, readSeq));
            }
            );
            try {
                List<TIntList> hit = fmr.magic(sb.toString().toUpperCase().trim());

                // Counts the block only when magic returns a non-empty list whose first list
                // starts with 0; any exception from the lookup or the counting is printed, and the
                // loop moves on to the next block.
                if (!hit.isEmpty() && hit.get(0).get(0) == 0) {
                    IntConsumer ic = (int element) -> {
                        TIntList v = matchCounts.get(element);
                        v.set(0, v.get(0) + 1);

                    };
                    // Read offset p maps to region offset p + alignmentStart - start - 1. Example:
                    // with alignment start 101 and start 100, block [7,10) increments counters 7,
                    // 8 and 9.
                    IntStream.range(positions[i] + r.getAlignmentStart() - start - 1, positions[i + 1] + r.getAlignmentStart() - start - 1).forEach(ic);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this;
    }

    /**
     * An index past the end of the read returns the read's last base instead of throwing.
     */
    private char getBaseOnRead(int i, byte[] readSeq) {
        if (i >= readSeq.length) {
            return (char) readSeq[readSeq.length - 1];
        }
        return (char) readSeq[i];
    }

    @Override
    public String toString() {
        // Formats as chr:start_stop with a trailing newline, e.g. chr1:100_110.
        return Chr + ":" + start + "_" + stop + "\n";
    }

    public int[] getPositionsOfM(SAMRecord r) {
        int pos = 0;
        // offsets are in the read; a read that starts before the region is taken from the region's first base
        int regionStartInRead = 0;
        if (r.getAlignmentStart() <= start) {
            regionStartInRead += (start + 1 - r.getAlignmentStart());
        }
        int regionEndInRead = stop + 1 - r.getAlignmentStart();
        IntStream.Builder aBuilder = IntStream.builder();
        List<CigarElement> cigs = r.getCigar().getCigarElements();
        boolean isthereM = false;
        cigars:
        for (CigarElement ce : cigs) {
            switch (ce.getOperator()) {
                case M:
                    isthereM = true;
                    int newPos = pos + ce.getLength();
                    // A block that reaches past the region end is cut at regionEndInRead and ends
                    // the scan, because later blocks lie further along the read.
                    if (newPos > regionEndInRead) {
                        newPos = regionEndInRead;
                        aBuilder.add(Math.max(pos, regionStartInRead));
                        aBuilder.add(newPos);
                        break cigars;
                    }
                    aBuilder.add(Math.max(pos, regionStartInRead));
                    aBuilder.add(newPos);
                    pos = newPos;
                    break;
                case I:
                    pos += ce.getLength();
                    break;
                case EQ:
                    newPos = pos + ce.getLength();
                    if (newPos > regionEndInRead) {
                        newPos = regionEndInRead;
                        aBuilder.add(Math.max(pos, regionStartInRead));
                        aBuilder.add(newPos);
                        break cigars;
                    }
                    aBuilder.add(Math.max(pos, regionStartInRead));
                    aBuilder.add(newPos);
                    pos = newPos;
                    isthereM = true;
                    break;
                case X:
                    newPos = pos + ce.getLength();
                    if (newPos > regionEndInRead) {
                        newPos = regionEndInRead;
                        aBuilder.add(Math.max(pos, regionStartInRead));
                        aBuilder.add(newPos);
                        break cigars;
                    }
                    aBuilder.add(Math.max(pos, regionStartInRead));
                    aBuilder.add(newPos);
                    pos = newPos;
                    isthereM = true;
                    break;
            }
        }
        if (isthereM) {
            return aBuilder.build().toArray();
        } else {
            return null;
        }
    }

}
