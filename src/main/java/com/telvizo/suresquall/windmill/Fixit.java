package com.telvizo.suresquall.windmill;

import com.telvizo.suresquall.windmill.entities.EquivalentIndelRegion;
import com.telvizo.suresquall.windmill.entities.PositionBaseInfo;
import com.telvizo.suresquall.windmill.entities.SampleCountInfo;
import com.telvizo.suresquall.windmill.entities.VariantData;

import it.unimi.dsi.fastutil.objects.ObjectSet;

/**
 * Moves failed bases and failed indels out of the sample counts: each one increments the failed count of its sample,
 * failed indels are removed from their sample, and the failed bases are removed from the variant data.
 */
public class Fixit {

	/**
	 * vd and sampleCounts are changed in place.
	 */
	public void fix(VariantData vd, SampleCountInfo[] sampleCounts, ObjectSet<PositionBaseInfo> failedCounts) {
		// Make sure there aren't any counters that have gone negative.
		for (SampleCountInfo info : sampleCounts) {
			for (int counter = 0; counter < info.getCountsSize(); counter++) {
				// Only checked when assertions are enabled.
				assert info.getGenotypeCount(counter) >= 0 : "Counts must never be negative. This would happen if a GenotypeFilter removed counts directly. Value was " + info.getGenotypeCount(counter);
			}
		}
		for (PositionBaseInfo pbi : failedCounts) {
			// Each distinct PositionBaseInfo counts once, since it comes from a set, and
			// readerIndex must index sampleCounts.
			sampleCounts[pbi.readerIndex].failedCount++;
		}
		for (EquivalentIndelRegion indel : vd.getFailedIndels()) {
			// failed indels are removed from their sample and counted as failed.
			sampleCounts[indel.sampleIndex].removeIndel(indel);
			sampleCounts[indel.sampleIndex].failedCount++;
		}
		// remove all of the failed bases from the variant data.
		vd.removeAll(failedCounts);
	}
}
