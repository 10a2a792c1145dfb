package com.telvizo.suresquall.windmill.entities;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

/**
 * The bases observed at a variant position, with the indels that failed there.
 */
public class VariantData extends ObjectArrayList<PositionBaseInfo> {
    private final ObjectSet<EquivalentIndelRegion> failedIndels = new ObjectArraySet<>();

    public ObjectSet<EquivalentIndelRegion> getFailedIndels() {
        return failedIndels;
    }
}
