/*
 * Adds to the bolt update callback three ways to produce a DesignBed: from one SAMRecord and a
 * Location, or from a SamReader or a Stream of records together with an existing DesignBed.
 */
package com.telvizo.suresquall.interfaces;

import com.telvizo.suresquall.interfaces.storm.SquallBolt;
import com.telvizo.suresquall.snppet.DesignBed;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.util.stream.Stream;

public interface IntervalUpdater extends SquallBolt
{
    public DesignBed updateInterval(SAMRecord read, Location region)
            throws NumberFormatException, IOException;
        
    public DesignBed updateInterval(SamReader r, DesignBed bed) throws NumberFormatException, IOException;
    
    public DesignBed updateInterval(Stream<SAMRecord> reads, DesignBed bed) throws NumberFormatException, IOException;

}
