/*
 * Declares five callbacks: ack and fail for a message object, activate, deactivate and nextTuple.
 */
package com.telvizo.suresquall.interfaces.storm;

public interface SquallSpout
{
    void ack(Object obj);

    void fail(Object msgId);

    void activate();

    void deactivate();

    void nextTuple();
}
