/*
 * Checks that Fixit.fix takes failed observations out of a variant's data and charges them to
 * their samples. Failed bases are removed from the VariantData list. Each failed base and each
 * failed indel adds one to its sample's failedCount, and a failed indel is also removed from that
 * sample's indel list.
 */
package com.telvizo.suresquall.windmill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvizo.suresquall.windmill.entities.EquivalentIndelRegion;
import com.telvizo.suresquall.windmill.entities.PositionBaseInfo;
import com.telvizo.suresquall.windmill.entities.SampleCountInfo;
import com.telvizo.suresquall.windmill.entities.VariantData;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class FixitTest {

    @Test
    public void movesFailedBasesAndIndelsOutOfTheCounts() {
        // kept and failed0 come from sample 0, failed1 from sample 1.
        PositionBaseInfo kept = base(0), failed0 = base(0), failed1 = base(1);
        VariantData data = new VariantData();
        data.addAll(List.of(kept, failed0, failed1));
        EquivalentIndelRegion indel = new EquivalentIndelRegion(), other = new EquivalentIndelRegion();
        // The failed indel belongs to sample 1, and other stays unfailed.
        indel.sampleIndex = 1;
        data.getFailedIndels().add(indel);
        List<EquivalentIndelRegion> indels1 = new ArrayList<>(List.of(indel, other));
        // Sample 1 owns indels1, so the test can see the indel removed from it afterwards.
        SampleCountInfo[] samples = {new SampleCountInfo(new int[]{2, 0}, new ArrayList<>()), new SampleCountInfo(new int[]{1}, indels1)};
        // kept is not in the failed set, so it should be the only base left.
        ObjectSet<PositionBaseInfo> failed = new ObjectArraySet<>(List.of(failed0, failed1));

        new Fixit().fix(data, samples, failed);

        assertEquals(List.of(kept), data);
        // Sample 0 lost only failed0, which gives 1.
        assertEquals(1, samples[0].failedCount);
        // Sample 1 lost failed1 and the failed indel, which gives 2.
        assertEquals(2, samples[1].failedCount);
        assertEquals(List.of(other), indels1);
    }

    private static PositionBaseInfo base(int readerIndex) {
        PositionBaseInfo info = new PositionBaseInfo();
        info.readerIndex = readerIndex;
        return info;
    }
}
