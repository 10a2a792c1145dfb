package com.telvizo.suresquall.windmill.entities;

/**
 * An indel observed in a sample.
 */
public class EquivalentIndelRegion {
    public int sampleIndex;
}
