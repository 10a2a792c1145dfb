/*
 * Declares an interface with no members, usable only as a type.
 */
package com.telvizo.suresquall.interfaces;

public interface FilterPredicates
{
}
