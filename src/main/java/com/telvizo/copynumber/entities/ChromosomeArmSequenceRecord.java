package com.telvizo.copynumber.entities;

import htsjdk.samtools.SAMSequenceRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of the BAM's dictionary with its chromosome arms (p, q) as splits.
 */
public class ChromosomeArmSequenceRecord extends SAMSequenceRecord {
    private final List<ChromosomeArmSequenceRecord> splits = new ArrayList<>();

    public ChromosomeArmSequenceRecord(String name, int length) {
        super(name, length);
    }

    public List<ChromosomeArmSequenceRecord> getSplits() {
        return splits;
    }
}
