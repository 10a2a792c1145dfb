package com.telvizo.suresquall.windmill.entities;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * The data kept for each position.
 */
public class PositionToBasesMap<T> extends Int2ObjectOpenHashMap<T> {
}
