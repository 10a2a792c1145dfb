/*
 * Declares one no-argument Call operation on top of the SquallTopologyContext type.
 */
package com.telvizo.suresquall.interfaces;

import com.telvizo.suresquall.interfaces.storm.SquallTopologyContext;

public interface Caller extends SquallTopologyContext
{
    void Call();
}
