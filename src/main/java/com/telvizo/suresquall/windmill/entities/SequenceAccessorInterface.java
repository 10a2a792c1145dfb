/*
 * Random access to reference sequences by index, with name lookup, single bases, ranges copied
 * into a caller buffer, lengths and the reference count.
 */
package com.telvizo.suresquall.windmill.entities;

import it.unimi.dsi.lang.MutableString;

public interface SequenceAccessorInterface {
    public int getReferenceIndex(String referenceName);
    public String getReferenceName(int referenceIndex);
    public void getRange(int referenceIndex, int first, int last, MutableString output);
    public char get(int referenceIndex, int position);
    public int getLength(int referenceIndex);
    public int size();
}
