/*
 * Adds to the spout callbacks a map of Location lists keyed by string, a lookup of the locations
 * for one SAMRecord, and a get/set pair for the IntervalUpdater.
 */
package com.telvizo.suresquall.interfaces;

import com.telvizo.suresquall.interfaces.storm.SquallSpout;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IntervalProvider extends SquallSpout
{
    public HashMap<String, ArrayList<Location>> getAllIntervals();

    public List<Location> getIntervalForRead(SAMRecord read) throws NumberFormatException, IOException;

    void SetUpdater(IntervalUpdater up) throws Exception;

    IntervalUpdater GetUpdater();
}
