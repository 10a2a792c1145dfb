package com.telvizo.suresquall.windmill.entities;

import java.util.List;

/**
 * The genotype counts and indels of one sample at a position, and how many of its observations failed.
 */
public class SampleCountInfo {
    public int failedCount;
    private final int[] counts;
    private final List<EquivalentIndelRegion> indels;

    public SampleCountInfo(int[] counts, List<EquivalentIndelRegion> indels) {
        this.counts = counts;
        this.indels = indels;
    }

    public int getCountsSize() {
        return counts.length;
    }

    public int getGenotypeCount(int index) {
        return counts[index];
    }

    public void removeIndel(EquivalentIndelRegion indel) {
        indels.remove(indel);
    }
}
