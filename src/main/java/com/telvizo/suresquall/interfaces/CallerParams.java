/*
 * Exposes a single boolean, read through isDesignFilterFlag.
 */
package com.telvizo.suresquall.interfaces;

public interface CallerParams
{
    boolean isDesignFilterFlag();
}
