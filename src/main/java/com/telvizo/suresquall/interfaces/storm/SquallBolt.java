/*
 * Declares a single update callback with no arguments or result.
 */
package com.telvizo.suresquall.interfaces.storm;

public interface SquallBolt
{
    void update();
}
