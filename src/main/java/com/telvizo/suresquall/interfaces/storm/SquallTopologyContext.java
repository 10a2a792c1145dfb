/*
 * Declares no members; Caller extends it, so it serves only as a shared type.
 */
package com.telvizo.suresquall.interfaces.storm;

public interface SquallTopologyContext
{
}
