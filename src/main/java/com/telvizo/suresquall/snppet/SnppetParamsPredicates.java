/*
 * Holds the caller's settings and turns them into predicates: one read predicate that decides
 * which SAM records are considered, and an ordered list of variant predicates. The constructor
 * checks the design path, switches the known-variant and boundary modes on or off according to
 * whether those files exist, and seeds the variant list. MakeVariantFilters then appends threshold
 * predicates chosen by its arguments. makeIndelFilters and the setters only store values, which
 * other code reads through the getters.
 */
package com.telvizo.suresquall.snppet;

import com.telvizo.suresquall.interfaces.CallerParams;
import com.telvizo.suresquall.windmill.entities.Var;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMTag;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class SnppetParamsPredicates implements CallerParams {

	private Path design;
	private boolean isKnownVariantAnalysis;
	private Path knownVariants;
	private boolean isTrackFilter;
	private Path genomicBoundaries;
	private boolean realign;
	private boolean FFPEMode;
	/**
	 * Passed to makeFilters once, during construction; changing it later through the setter does
	 * not rebuild any filter.
	 */
	private int baseThreshold=10;
	private Predicate<SAMRecord> combinedReadPredicate;
	/**
	 * Kept in insertion order and only appended to by this class, so repeated MakeVariantFilters
	 * calls accumulate duplicate predicates.
	 */
	private List<Predicate<Var>> variantFilters = new ArrayList<Predicate<Var>>();
	/**
	 * Always the first entry in variantFilters, added by the constructor.
	 */
	private Predicate<Var> hasAlts = (var)-> {return !var.isRef();};
	private int method = 0;
	private String sampleName = "DefaultSample";
	private boolean filterMulti = false;
	private int indelReadDepth = 0;
	private float percentReadsForIndels = 100;
	private double indelAF = 0;
	/**
	 * Stays 0 until MakeVariantFilters receives a positive callQT or setCallQT is called.
	 */
	private int callQT;
	
	public List<Predicate<Var>> getVariantFilters() {
		return variantFilters;
	}

	public void setVariantFilters(List<Predicate<Var>> variantFilters) {
		this.variantFilters = variantFilters;
	}

	/**
	 * A predicate set through setCombinedReadPredicate takes precedence. Otherwise a new predicate
	 * is built on every call from the current method value, so a later setMethod changes what the
	 * next call returns.
	 */
	public Predicate<SAMRecord> getCombinedReadPredicate() {
		if (combinedReadPredicate != null) {
			return combinedReadPredicate;
		}
		Predicate<SAMRecord> isMapped = (r) -> !r.getReadUnmappedFlag();
		// Passes when the H0 tag is absent or greater than 1; a read whose H0 is exactly 1 fails
		// this test.
		Predicate<SAMRecord> hasMultAlts = (r) -> (r.getIntegerAttribute(SAMTag.H0.name()) == null) || (r.getIntegerAttribute(SAMTag.H0.name()) > 1);
		Predicate<SAMRecord> isMappedto = (r) -> r.getMappingQuality() > 0;

		// default combination, selected through various conditions
		Predicate<SAMRecord> preFilter = isMapped;
		// Method 1 lets a read with mapping quality 0 through only when hasMultAlts passes. For
		// example, MAPQ 0 with H0=2 is kept, while MAPQ 0 with H0=1 is dropped. Method 0 requires
		// MAPQ above 0. Any other method value keeps every mapped read.
		if (method == 1) {
			preFilter = preFilter.and(isMappedto.or(hasMultAlts));
		} else if (method == 0)
			preFilter = preFilter.and(isMappedto);
		 
		return preFilter;
	}

	public void setCombinedReadPredicate(
			Predicate<SAMRecord> combinedReadPredicate) {
		this.combinedReadPredicate = combinedReadPredicate;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getIndelReadDepth() {
		return indelReadDepth;
	}
	
	public float getPercentReadsForIndels(){
		return percentReadsForIndels;
	}

	public double getIndelAF() {
		return indelAF;
	}
	
	public int getCallQT(){
		return callQT;
	}
	public void setCallQT(int callQT){
		this.callQT=callQT;
	}
	
	public boolean isFilterMulti() {
		return filterMulti;
	}

	public void setFilterMulti(boolean filterMulti) {
		this.filterMulti = filterMulti;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	public boolean isRealign() {
		return realign;
	}

	public void setRealign(boolean realign) {
		this.realign = realign;
	}
	
	public boolean isFFPEMode() {
		return FFPEMode;
	}

	public void setFFPEMode(boolean fFPEMode) {
		FFPEMode = fFPEMode;
	}
	
	/**
	 * Only the design path is mandatory. Missing known-variant or boundary files merely turn their
	 * modes off, with a console message, and leave the matching path fields null.
	 */
	public SnppetParamsPredicates(Path design, Path knownVariants, Path genomicBoundaries, boolean realign, boolean ffpe) throws IOException {
		// The design path must be non-null, exist and be readable; otherwise construction fails
		// with IOException.
		if (design==null || !(design.toFile().exists() && design.toFile().canRead())) {
			throw new IOException("invalid  design file");
		}
		this.design = design;
		if (knownVariants==null || !knownVariants.toFile().exists()) {
			System.out.println("No known variant file, turning known variant mode off");
			this.isKnownVariantAnalysis = false;
		} else {
			this.isKnownVariantAnalysis = true;
			this.knownVariants = knownVariants;
		}
		if (genomicBoundaries==null || !genomicBoundaries.toFile().exists()) {
			System.out.println("No track filter or boundaries, turning boundaries  mode off");
			this.isTrackFilter = false;
		} else {
			this.isTrackFilter = true;
			this.genomicBoundaries = genomicBoundaries;
		}
		this.realign = realign;
		this.FFPEMode = ffpe;
		// The fixed order matters for anything that walks the list: hasAlts comes first, then
		// whatever makeFilters returns for baseThreshold.
		variantFilters.add(hasAlts);
		variantFilters.addAll(makeFilters(baseThreshold));
	}

	/**
	 * Builds and returns a new, empty list, so right after construction hasAlts is the only
	 * variant filter.
	 */
	private static List<Predicate<Var>> makeFilters(int qualityThreshold){
		
		List<Predicate<Var>> VariantFilters = new ArrayList<Predicate<Var>>();

		return VariantFilters;
	}
	
	public Path getDesign() {
		return design;
	}

	public void setDesign(Path design) {
		this.design = design;
	}

	public boolean isKnownVariantAnalysis() {
		return isKnownVariantAnalysis;
	}

	public void setKnownVariantAnalysis(boolean isKnownVariantAnalysis) {
		this.isKnownVariantAnalysis = isKnownVariantAnalysis;
	}

	public Path getKnownVariants() {
		return knownVariants;
	}

	public void setKnownVariants(Path knownVariants) {
		this.knownVariants = knownVariants;
	}

	public boolean isTrackFilter() {
		return isTrackFilter;
	}

	public void setTrackFilter(boolean isTrackFilter) {
		this.isTrackFilter = isTrackFilter;
	}

	public Path getGenomicBoundaries() {
		return genomicBoundaries;
	}

	public void setGenomicBoundaries(Path genomicBoundaries) {
		this.genomicBoundaries = genomicBoundaries;
	}

	public void addVariantFilter(Predicate<Var> filter){
		variantFilters.add(filter);
	}
	
	
	@Override
	public boolean isDesignFilterFlag() {
		// no design file filter is ever reported
		return false;
	}

	/**
	 * Builds one predicate per threshold and appends only those the arguments switch on. The
	 * homopolymer, 5-prime, 3-prime and quality-difference filters also need makeDefault. Among
	 * those, the homopolymer filter is added for any threshold of 0 or more, including 0.
	 */
	public void MakeVariantFilters(double threshQual, int numAlts,
			double threshAF, int callQT, int thresh5primeBias,
			int thresh3primeBias, int seqQualityDiff,
			int SolexaHomopolymerThresh, boolean filterMultiFlag, boolean makeDefault) {
		//assign individual filters
		Predicate<Var> isAboveNumAlts = (var)-> {return var.applyNumAltsFilter(numAlts);};
		Predicate<Var> isOverAF = (var) -> {return var.thresholdOnAF(threshAF);};
		Predicate<Var> is5Prime = (var) -> {return var.thresholdOn5prime(thresh5primeBias);};
		Predicate<Var> is3Prime = (var) -> {return var.thresholdOn3prime(thresh3primeBias);};
		Predicate<Var> filterSeqQuality = (var) -> {return var.thresholdOnQualityDifference(seqQualityDiff);};
		Predicate<Var> filterSolexaHomopolymer = (var) -> {return var.thresholdOnhomopolymer(SolexaHomopolymerThresh);};
		Predicate<Var> filterQual = (var) -> {return var.thresholdOnscore(threshQual);};
		Predicate<Var> filterCQ = (var) -> {return var.thresholdOnCallQuality(callQT);};
		
		//add to filter list
		
		//default filters, applied only when makeDefault is set
		if(SolexaHomopolymerThresh>=0 && makeDefault) addVariantFilter(filterSolexaHomopolymer);
		
		//turn filters on or off
		if (numAlts>0) addVariantFilter(isAboveNumAlts);
		// A zero or negative threshAF, numAlts or threshQual leaves its filter out entirely.
		if (threshAF>0) addVariantFilter(isOverAF);
		if (thresh5primeBias>0 && makeDefault) addVariantFilter(is5Prime);
		if (thresh3primeBias>0 && makeDefault)  addVariantFilter(is3Prime);
		// The condition runs opposite to the others: any value below 30, negatives included, adds
		// the filter, and 30 or above skips it.
		if (seqQualityDiff<30 && makeDefault)  addVariantFilter(filterSeqQuality);
		if (threshQual>0) addVariantFilter(filterQual);
		// callQT is stored only when positive, so a call with 0 keeps the previous stored value.
		if (callQT >0) {
			this.callQT = callQT;
			addVariantFilter(filterCQ);
		}
		// A false flag leaves filterMulti as it was; this method can only switch it on.
		if (filterMultiFlag) this.filterMulti=true;
	}

	public String getSampleName() {
		return sampleName;
	}

	/**
	 * Only records the three indel thresholds; no predicate is added to variantFilters here.
	 */
	public void makeIndelFilters(int indelReadDepth, float percentReadsForIndels, double indelAF) {
		this.indelReadDepth=indelReadDepth;
		this.percentReadsForIndels=percentReadsForIndels;
		this.indelAF=indelAF;
		
	}

	public int getBaseThreshold() {
		return baseThreshold;
	}

	public void setBaseThreshold(int baseThreshold) {
		this.baseThreshold = baseThreshold;
	}
}
