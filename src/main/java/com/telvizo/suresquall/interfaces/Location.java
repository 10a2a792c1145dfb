/*
 * Describes a span by start, stop and chromosome in string and int form, plus two add overloads.
 */
package com.telvizo.suresquall.interfaces;

import htsjdk.samtools.SAMRecord;

public interface Location
{
    public Location add(Location wgs);

    public int getStart();

    public int getStop();

    public String getChrString();

    public int getChr();

    public boolean isBad();

    public Location add(SAMRecord read);

}
