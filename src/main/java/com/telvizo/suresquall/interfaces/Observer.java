/*
 * Declares a no-argument Observe and an overload taking a VariantData position-to-bases map,
 * current and start positions, a user directory, sample ID, total depth and deletion count.
 */
package com.telvizo.suresquall.interfaces;

import com.telvizo.suresquall.windmill.entities.PositionToBasesMap;
import com.telvizo.suresquall.windmill.entities.VariantData;

public interface Observer {
    public void Observe();
    public void Observe(PositionToBasesMap<VariantData> pos2BasesMap, 
             int currPosition, 
             int startPos, 
             String userDir, 
             String sampleID,
             int totalDepth,
             int deletions);
    
}
