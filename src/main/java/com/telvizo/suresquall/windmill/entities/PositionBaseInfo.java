package com.telvizo.suresquall.windmill.entities;

/**
 * One base observed at a position, by the reader (sample) it came from.
 */
public class PositionBaseInfo {
    public int readerIndex;
}
