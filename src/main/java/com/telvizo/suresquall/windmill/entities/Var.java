/*
 * Collects the read evidence at one site. For the reference base and for each alternate base it
 * keeps read counts, the best quality seen, forward and reverse strand counts, and summed 5'/3'
 * read-end distances; it also counts insertion strings. Reads enter through addBase and
 * addRefBase. The threshold and applyNumAlts filters then remove alternates, and when none remain
 * they mark the site completely filtered and clear or null its tallies. The fields af, score and
 * callQuality cache values that the filters set and later calls reuse. toVarString writes one
 * record line per surviving alternate, using WindmillModel likelihoods, and then nulls the maps,
 * so a later call returns only the filter rationale.
 */
package com.telvizo.suresquall.windmill.entities;

import com.telvizo.math.ErrorFunction;
import com.telvizo.math.Utils;
import com.telvizo.suresquall.windmill.GeneralizedGenotype;
import com.telvizo.suresquall.windmill.WindmillModel;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * One instance per site; the alternate maps are keyed by base byte and shared by every scoring and
 * filtering method below.
 */
public class Var {

    private boolean isKnownVariant = false;
    /**
     * isRef() is true only while this flag is set and hasAlt is false, so a single alternate read
     * makes the site non-reference until setRef is called.
     */
    private boolean isRef = true;
    private boolean hasAlt = false;
    private boolean completelyFiltered = false;
    private String filterRationale = "";
    private int LocationIndex = -1;
    private byte refBase = 'N';
    private byte nBase = 'N';

    private int refCount = 0;
    /**
     * Highest quality seen on any reference read; stays -1 until the first one arrives.
     */
    private int refQual = -1;

    // each alternate base is a map to an int array (length 2)
    // one for each strand
    // Index 0 is forward and index 1 is reverse
    ConcurrentHashMap<Byte, Integer> alts = new ConcurrentHashMap<>(); // stores count
    /**
     * Keyed by the inserted sequence; the value is how many reads carried it.
     */
    ConcurrentHashMap<String, Integer> insAlt = new ConcurrentHashMap<>(); // stores count
    /**
     * Best (highest) read quality seen for each alternate base, not a sum.
     */
    ConcurrentHashMap<Byte, Integer> quals = new ConcurrentHashMap<>(); // stores quality
    /**
     * Each value has two slots, forward count then reverse count, created when the alternate is
     * first seen.
     */
    ConcurrentHashMap<Byte, TIntList> strands = new ConcurrentHashMap<>(); // stores strands
    /**
     * Forward then reverse reference counts; the constructors that take a reference base seed both
     * slots with zero before any read is added.
     */
    TIntList refStrands = new TIntArrayList();
    /**
     * Cached depth; -1 makes getTotal recompute it from the current counts.
     */
    private int total = -1;
    
    /**
     * Used by the threshold filters after they have walked the key set, so keys are collected
     * first and removed afterwards.
     */
    Consumer<? super Byte> remove =
   		 key -> {if (alts.containsKey(key)) {alts.remove(key);}};
    /**
     * When true and more than one alternate remains, toVarString keeps only the highest-scoring
     * one.
     */
    private boolean keepbest;
    /**
     * Homopolymer length at the site, compared against the limit in thresholdOnhomopolymer.
     */
    private int stretch = -10000;
	/**
	 * Cached allele frequency, -1 when unset. CalculateAF returns it for any alternate once it is
	 * positive, and the genotype code reads it to force a heterozygous call.
	 */
	private double af = -1.0;
    /**
     * Cached score; CalculateScore returns it for any alternate once it is positive.
     */
    private double score = -1.0;
    /**
     * Cached call quality; a positive value short-circuits both getCallQuality and
     * CalculateQuality.
     */
    private int callQuality = -1;
	/**
	 * reduceIndel and getInsCount act only when this is 1.
	 */
	private int varType = -1;
	private byte insQuality = 0;
	private byte insRefQuality = 0;
	
	/**
	 * Per-base sums of the read's 5' and 3' distances, oriented to the read, so reverse reads swap
	 * the two arguments.
	 */
	private ConcurrentHashMap<Byte, Integer> five = new ConcurrentHashMap<>();
	private ConcurrentHashMap<Byte, Integer> three = new ConcurrentHashMap<>();
    
    public int getRefQual() {
		return refQual;
	}

	public boolean isCompletelyFiltered() {
		return completelyFiltered;
	}

	/**
	 * Clearing happens only when the flag is true; passing false just resets the flag. refStrands,
	 * five and three become null, so no reads may be added and no DP4 may be read afterwards. The
	 * rationale is what toString and toVarString return once no alternates remain.
	 */
	public void setCompletelyFiltered(boolean completelyFiltered, String filterRationale) {
		this.completelyFiltered = completelyFiltered;
        if (completelyFiltered) {
            alts.clear();

            quals.clear();
            varType= -1;
            total = -1;
            this.filterRationale = filterRationale;
            strands.clear();

            refStrands = null;
            five = null;
            three = null;
        }
	}

	public void setRefQual(int refQual) {
		this.refQual = refQual;
	}

	public ConcurrentHashMap<String, Integer> getInsAlt() {
		return insAlt;
	}

	public void setInsAlt(ConcurrentHashMap<String, Integer> insAlt) {
		this.insAlt = insAlt;
	}

	/**
	 * Lazily sums all alternate counts plus refCount; with ref 7, A 2 and T 1 this gives 10. The
	 * result stays cached, so reads added later are not counted until total is reset by setTotal
	 * or Likelihood(byte,double).
	 */
	public int getTotal() {
    	if (total < 0) {
    		total = alts.values().stream().mapToInt(i -> i).sum() + refCount;
    	}
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ConcurrentHashMap<Byte, Integer> getQuals() {
		return quals;
	}

	public void setQuals(ConcurrentHashMap<Byte, Integer> quals) {
		this.quals = quals;
	}

	public ConcurrentHashMap<Byte, Integer> getAlts() {
		return alts;
	}

	public void setAlts(ConcurrentHashMap<Byte, Integer> alts) {
		this.alts = alts;
	}

	public byte getInsQuality() {
		return insQuality;
	}

	public void setInsQuality(byte insQuality) {
		this.insQuality = insQuality;
	}

	public byte getInsRefQuality() {
		return insRefQuality;
	}

	public void setInsRefQuality(byte insRefQuality) {
		this.insRefQuality = insRefQuality;
	}

	/**
	 * Returns the cached value when it is positive. Otherwise it takes the largest PL value from
	 * calcQuality. When that is 0 and the site has no reference reads on either strand, it reports
	 * 255 instead.
	 */
	public int getCallQuality(byte key) {
        if (callQuality > 0) {
            return callQuality;
        }
        // The local variable shadows the field, so this result is not cached.
        int callQuality = calcQuality(key);
        if (callQuality == 0) {
        	// no reference reads on either strand
        	int div = Math.max(refStrands.get(0),0) + Math.max(refStrands.get(1),0);
        	if (div == 0) {
        		callQuality = 255;
        	}
        }

        return callQuality;
    }

    public Var() {
    }
    
    /**
     * Seeds the two reference strand slots so that addBase and the DP4 methods can index 0 and 1
     * directly.
     */
    public Var(byte refBase, int stretch, boolean keepbest) {
        this.refBase = refBase;
        this.isRef = true;
        this.stretch  = stretch;
        refStrands.add(0);
        refStrands.add(0);
        this.keepbest = keepbest;
    }
    
    public Var(byte refBase, int stretch, int varType, boolean keepbest) {
        this.refBase = refBase;
        this.isRef = true;
        this.stretch  = stretch;
        this.varType = varType;
        refStrands.add(0);
        refStrands.add(0);
        this.keepbest = keepbest;
    }

    public static void main(String[] args) {

    }
    
    /**
     * Will add bases at each position to map
     * @param base
     * @param rev True  if on reverse strand false if forward
     */
    public Var addBase(byte base, boolean rev, int qual, int fiveP, int threeP){
    	if (base == 'N') {
    		return this;
    	}
    	if (rev) {
    	    if(base == refBase) {
    	        refCount++;
    	        isRef = true;
    	        if (this.refQual <= qual) {
    	            this.refQual = qual;
    	        }
                // Slot 1 holds the reverse strand.
                refStrands.set(1, refStrands.get(1) + 1);
    	       
            }else if(alts.containsKey(base)){
                alts.put(base,alts.get(base)+1);
                if (quals.get(base) <= qual) {
                    quals.put(base, qual);
                }
                isRef = false;
                hasAlt = true;
                TIntList tmp = strands.get(base);
                tmp.set(1, tmp.get(1) + 1);
                strands.put(base, tmp);
                strands.put(base, tmp);
            }else{
                // A first reverse read of a new alternate starts its strand pair at [0,1].
                alts.put(base,1);
                isRef = false;
                hasAlt = true;
                quals.put(base, qual);
                TIntList tmp = new TIntArrayList();
                tmp.add(0);
                tmp.add(1);
                strands.put(base, tmp);
            }
        }else{
    	    if(base == refBase) {
                refCount ++;
                if (this.refQual <= qual) {
                    this.refQual = qual;
                }
                isRef = true;
                refStrands.set(0, refStrands.get(0) + 1);
            }else if(alts.containsKey(base)){
                alts.put(base,alts.get(base)+1);
                if (quals.get(base) <= qual) {
                    quals.put(base, qual);
                }
                isRef  = false;
                hasAlt = true;
                TIntList tmp = strands.get(base);
                tmp.set(0, tmp.get(0) + 1);
                strands.put(base, tmp);
            }else{
                alts.put(base,1);
                isRef  = false;
                hasAlt = true;
                quals.put(base, qual);
                TIntList tmp = new TIntArrayList();
                tmp.add(1);
                tmp.add(0);
                strands.put(base, tmp);
            }
        }
        // Applies to every non-N base, reference included. On a reverse read the ends are swapped:
        // fiveP 3 and threeP 10 add 10 to five and 3 to three.
        if (!rev) {
            if (five.containsKey(base)) {
                five.put(base, five.get(base) + fiveP);
            } else {
                five.put(base, fiveP);
            }
            if (three.containsKey(base)) {
                three.put(base, three.get(base) + threeP);
            } else {
                three.put(base, threeP);
            }
        } else {
            if (five.containsKey(base)) {
                five.put(base, five.get(base) + threeP);
            } else {
                five.put(base, threeP);
            }
            if (three.containsKey(base)) {
                three.put(base, three.get(base) + fiveP);
            } else {
                three.put(base, fiveP);
            }
        }

        return this;
    }

    /**
     * Counts a reference read without comparing bases. The incoming base is adopted as refBase
     * only while the stored one is still 'N'.
     */
    public Var addRefBase(byte refBase, boolean rev, int qual){
    	if (refBase == 'N') {
    		return this;
    	}
        if(rev){
            if (this.refBase == 'N') {
                this.refBase = refBase;
            }
            refCount++;
            isRef = true;
            refStrands.set(1, refStrands.get(1) + 1);
        }else{
            if (this.refBase == 'N') {
                this.refBase = refBase;
            }
            refCount ++;
            isRef = true;
            refStrands.set(0, refStrands.get(0) + 1);
        }
        if (this.refQual < qual) {
            this.refQual = qual;
        }

        return this;
    }
    
    public boolean isKnownVariant() {
        return isKnownVariant;
    }

    public void setKnownVariant(boolean knownVariant) {
        isKnownVariant = knownVariant;
    }

    public boolean isRef(){
    	return isRef && !hasAlt;
    }

    /**
     * Always clears hasAlt, whatever the argument.
     */
    public void setRef(boolean isRef){
    	this.isRef = isRef;
    	hasAlt = false;
    }
    
    public int getVarType() {
    	return varType;
    }
    
   
    public void setVarType(int indel) {
    	varType = indel;
    }

    public byte getRefBase() {
		return refBase;
	}

	public void setRefBase(byte refBase) {
		this.refBase = refBase;
	}

	/**
     * removes any bases that does not pass
     * @param maxAlts minimum count an alternate needs to be kept
     * @return false if completely filtered otherwise true
     *
     */
    public boolean applyNumAltsFilter(int maxAlts){
    	if (completelyFiltered) {
    		return false;
    	}
        alts.forEach((k,v) -> {
            if(v < maxAlts){
                alts.remove(k);
            }
        });

        if(alts.isEmpty()){
        	setRef(true);
        	setCompletelyFiltered(true, "Number of alts");
        	return false;
        } else {
        	return true;
        }

    }

    /**
     * Emits one line per alternate, appended to the previous lines. The QUAL and FILTER values are
     * fixed. DP4 uses refCount and the alternate count rather than strands, and AF1 is count over
     * depth: refCount 6 and alternate 2 give 0.25.
     */
    @Override
    public String toString(){
        // # [1]CHROM  [2]POS  [3]ID  [4]REF  [5]ALT  [6]QUAL  [7]FILTER [8]INFO [9]FORMAT
    	 
    	if (alts == null || alts.size() <= 0 ) {
    		return filterRationale;
    	}
    	String vstr = "";
    	
    	String gt = "GT:PL:GQ\t1/1:0,12,32:10";
    	for(Byte alt: this.alts.keySet()){
    			// TODO PL and GQ
    		String str = vstr + "\t" + (char) refBase +"\t"+ (char) (byte) alt + "\t" + 255.0 + "\t" + "Pass";
    			
    		
    		
    		int total = alts.values().stream().mapToInt(i -> i).sum() + refCount;
    		String dstr = refCount + "," + alts.get(alt) + "," + "0,0";
    		String istr = "DP=" +  total + ";" +"DP4=" +  dstr + ";" + "AF1=" + ((float) alts.get(alt) / total)+ gt;
    	
    		vstr = str + istr + "\n";
        }
    	return vstr;
    }
    
    /**
     * The sample string is placed directly before the reference base, so the caller supplies any
     * delimiter. Every line uses the strand-based DP4, CalculateAF and the model genotype for its
     * alternate.
     */
    public String toVarString(String sample){
    	String vstr = "";
    	if (alts == null || alts.size() <= 0 ) {
    		return filterRationale;
    	}
    	String tab = "\t";
    	String gt = "GT:PL:GQ\t1/1:0,12,32:10";
		
    	// keepMostSignificantAlt also fills the score and af caches, which later lines on this
    	// record then reuse.
    	if (alts.size() > 1 ) {
    		if (keepbest) {
    			keepMostSignificantAlt();
    		}
    		
    	}
    	
    	
    	
    	for(Byte alt: this.alts.keySet()){
    			// TODO PL and GQ
    		String str = sample + (char)refBase + tab + (char) (byte)alt + tab + getCallQuality(alt) + tab + "Pass" + tab;
    		
    		
    		// ALTCOUNT sums every remaining alternate, not only the one on this line.
    		int altct = alts.values().stream().mapToInt(i -> i).sum();
    		int total = getTotal();
    		String dstr = getDP4String(alt);
    		StringBuffer mystr = new StringBuffer();
    		
    		String seper = ";";
    		String eq = "=";
    		mystr.append("ALTCOUNT" + eq);
    		mystr.append("" + altct);
    		mystr.append(seper);
    		mystr.append("DP" + eq);
    		mystr.append("" +  total);
    		mystr.append(seper);
    		mystr.append( "DP4"+ eq);
    		mystr.append( dstr + seper);
    		mystr.append( "AF1"+ eq);
    		mystr.append( CalculateAF(alt) + seper);
    		
    		mystr.append("MQ" +  eq);
    		// Reports the larger of the alternate's best quality and the best reference quality.
    		mystr.append(Math.max(quals.get(alt), getRefQual()) + seper);
    		String pl = "GT:PL:GQ";
    		mystr.append( tab);
    		mystr.append( pl);
    		mystr.append(tab);
    		mystr.append(getGenotype(alt));
    		
    		String istr = mystr.toString();
    		// trim only affects the INFO and genotype block, not the leading fields.
    		vstr = vstr +  str + istr.trim() + "\n";
    		
        }
    	// The maps are nulled after output, so this must be the last use of the instance's counts.
    	clear();
    	return vstr;
    }

	private void clear() {
		this.alts = null;
    	this.quals = null;
    	this.strands = null;
    	this.refStrands = null;
    	this.five = null;
    	this.three = null;
	}


	/**
	 * Ordered ref forward, ref reverse, alt forward, alt reverse, each clamped at 0, for example
	 * "5,3,2,0".
	 */
	private String getDP4String(Byte alt) {
		return Math.max(refStrands.get(0), 0) + "," + Math.max(refStrands.get(1),0) + "," + Math.max(strands.get(alt).get(0), 0) + "," + Math.max(strands.get(alt).get(1),0);
	}
	/**
	 * Sums forward and reverse counts over all alternates. If any lookup throws, the partly filled
	 * array is returned, which is all zeros when refStrands is null.
	 */
	private int[] getDP4AllAlts() {
		int[] ret = new int[4];
		try {
			ret[0] =  Math.max(refStrands.get(0), 0);
			ret[1] =  Math.max(refStrands.get(1), 0);

					strands.keySet().stream().forEach(key -> {
					ret[2] += Math.max(strands.get(key).get(0), 0);
					ret[3] += Math.max(strands.get(key).get(1),0);
				});
		} catch (Exception ex) {
			
		}
		return ret;
		
	}
    /**
     * Builds the ref/ref, ref/alt and alt/alt genotypes, gets the model likelihoods and their PL
     * string, and picks the smallest PL. The label, PL string and GQ are then joined with colons.
     */
    public String getGenotype(byte key) {
		if (key == 'N') {
			return "N" + refBase;
		}
		WindmillModel mod = new WindmillModel(2, 0.0001f);
		

		if (refBase == 'N') {
			// An unknown reference gives a fixed homozygous-alternate call without consulting the
			// model.
			return "1/1" + ":0,255,255:255";
		}
		
		double[] likelihoods = mod.getGenotypeLikelihoods(this, key);
		int idx = -1;
		double min = Double.POSITIVE_INFINITY;
		GeneralizedGenotype minGT = GeneralizedGenotype.createDiploidGenotype(refBase, key);
		
		 GeneralizedGenotype[] mygenotypes = new GeneralizedGenotype[3];
	        mygenotypes[0] = GeneralizedGenotype.createDiploidGenotype(refBase, refBase);
	        mygenotypes[1] = GeneralizedGenotype.createDiploidGenotype(refBase, key);
	        mygenotypes[2] = GeneralizedGenotype.createDiploidGenotype(key, key);
	   
	    mod.extractRefHetHom(likelihoods, refBase, key, mygenotypes);
		
		String str = mod.convertLikelihoodsToPLString(likelihoods, mygenotypes);
		String[] tmp = str.split(",");
		for (int i = 0; i < tmp.length; i++) {
			// Uses <=, so on tied PL values the later genotype wins.
			if (Integer.parseInt(tmp[i]) <= min) {
				min = Integer.parseInt(tmp[i]);
				idx = i;
			}
		}
		
		String ret = "*/*";
		// A cached frequency strictly between 0.3 and 0.75 forces the heterozygous index whatever
		// the PL values say.
		if (af > 0.3f &&  af < 0.75) {
			idx = 1;
		}
		switch (idx) {
		case 0:
			 ret = "0/0";
			 minGT = GeneralizedGenotype.createDiploidGenotype(refBase, refBase);
			break;
		case 1:
			 ret = "1/0";
			 minGT = GeneralizedGenotype.createDiploidGenotype(refBase, key);
			break;
		case 2:
			 ret = "1/1";
			 minGT = GeneralizedGenotype.createDiploidGenotype(key, key);
			break;

		default:
			break;
		}
		
		// minGT follows the chosen index, so the GQ is computed for the reported genotype; a gq of
		// 10 gives 100*10^-1 = 10.
		double gq = WindmillModel.getGQLog10FromLikelihoods(minGT.ordinal(), likelihoods);
		
		// GQ = 100 * 10^(-gq/10), capped at 255
		double min2 = Math.min(255.0,100.0*Math.pow(10.0, -1.0*gq/10.0));
		
		String GQ = (int) min2  +"";
		
		// With no reference reads on either strand, GQ is reported as 255.
		int div = Math.max(refStrands.get(0),0) + Math.max(refStrands.get(1),0);
		if (div == 0){
			GQ = "255";
		}
		
		
		return ret + ":" + str + ":"  +GQ;
	}

	/**
	 * Uses the same three genotypes and PL string as getGenotype but returns the largest PL entry:
	 * "0,30,120" gives 120. An 'N' key returns 0 and an unknown reference returns 255.
	 */
	public int calcQuality(byte key) {
		if (key == 'N') {
			return 0;
		}
		WindmillModel mod = new WindmillModel(2, 0.0001f);
		if (refBase == 'N') {
			return 255;
		}
		double[] likelihoods = mod.getGenotypeLikelihoods(this, key);
		double qual = -1;
		GeneralizedGenotype minGT = GeneralizedGenotype.createDiploidGenotype(refBase, key);
		GeneralizedGenotype[] mygenotypes = new GeneralizedGenotype[3];
		mygenotypes[0] = GeneralizedGenotype.createDiploidGenotype(refBase, refBase);
		mygenotypes[1] = GeneralizedGenotype.createDiploidGenotype(refBase, key);
		mygenotypes[2] = GeneralizedGenotype.createDiploidGenotype(key, key);

		mod.extractRefHetHom(likelihoods, refBase, key, mygenotypes);
		String str = mod.convertLikelihoodsToPLString(likelihoods, mygenotypes);
		int idx = -1;
		String[] tmp = str.split(",");
		for (int i = 0; i < tmp.length; i++) {
			// Uses >=, so ties keep the later entry; qual starts at -1, so the first entry is
			// always taken.
			if (Integer.parseInt(tmp[i]) >= qual) {
				qual = Integer.parseInt(tmp[i]);
				idx = i;
			}
		}

		String ret = "*/*";
		if (af > 0.3f && af < 0.75) {
			idx = 2;
		}
		switch (idx) {
			case 0:
				ret = "1/0";
				minGT = GeneralizedGenotype.createDiploidGenotype(refBase, refBase);

				break;
			case 1:
				ret = "0/1";
				break;
			case 2:
				ret = "1/1";
				minGT = GeneralizedGenotype.createDiploidGenotype(key, key);
				break;

			default:
				break;
		}

		return (int)qual;
	}

   /**
    * Sums a log10 probability over each alternate key without weighting by read count. The
    * per-read error is the Phred value 10^(-q/10), so q=20 gives 0.01. Comparing the boxed Byte
    * with the byte unboxes it and compares values.
    */
   public double Likelihood(byte ref, byte a, double er){
	   double l = 0.0;
	   Function<Byte, Double> ff = (k)->{
		   double ee = Math.pow(10.0,quals.get(k) / -10.0);
		   if(k == a){
			   return Math.log10( (er*ee)/3.0 + ((1.0-er)*(1.0-ee))    );
		   }else if(k == ref){
			   return Math.log10( er*(1.0-ee) + ((1.0-er)*ee)/3.0  );
		   }
		   return Math.log10( (2.0*ee)/3.0 );
	   };
	   Optional<Double> o = alts.keySet().stream().map( ff ).reduce( (x,y)-> x + y );
	   if(o.isPresent()){
		   l = o.get();
	   }
	   return l;
   }

   /**
    * Resets the depth cache, then weights each alternate's log10 term by its read count. The key a
    * uses er*(1-ee)+(1-er)*ee/3, and other alternates use 2ee/3. An empty map gives 0.0.
    */
   public double Likelihood(byte a, double er){
	   double l = 0.0;
	   total = -1;
		   Function<Byte, Double> ff = (k)->{
			   int qual = quals.get(k);
			   int altCount = alts.get(k);
			   double ee = Math.pow(10.0,qual / -10.0);
			   if(k == refBase){
				   double ee2 = Math.pow(10.0,refQual / -10.0);
				   return refCount * Math.log10( (er*ee2)/3.0 + ((1.0-er)*(1.0-ee2)) );
			   }
			   if(k == a){
				   return altCount * Math.log10( (er*(1.0-ee)) + ((1.0-er)*ee)/3.0 );
			   }else {
				   
			   
				   return altCount * Math.log10( (2.0*ee)/3.0 );
			   }
		   };
	   Optional<Double> o = alts.keySet().stream().map( ff ).reduce( (x,y)-> x + y );
	   if(o.isPresent()){
		   l = o.get();
	   }
	   return l;
   }
   
   /**
    * Divides the likelihood at the given frequency by the likelihood at frequency 0 and returns
    * -log10 of the ratio. For example, -2 over -4 gives 0.5 and a score of about 0.301. If only
    * the denominator is zero, NaN or infinite, the ratio is set to 0.5. A key that is not an
    * alternate returns -1.
    */
   public double CalculateScore(byte a, double base){
	   if(hasAlt && alts.containsKey(a)){
		   if (score > 0) {
			   return score;
		   }
		    // This local float shadows the cached field, which is left unchanged here.
		    float score = 0.0f;
	        double altLikelihood = Likelihood(a,base);
	        double refLikelihood = Likelihood(a, 0.0);
	        if(refLikelihood != 0.0 && !Double.isInfinite(refLikelihood) && !Double.isInfinite(altLikelihood)
	                && !Double.isNaN(refLikelihood) && !Double.isNaN(altLikelihood)) {
	            score = (float)(altLikelihood / refLikelihood);
	        } else if (!Double.isInfinite(altLikelihood) && !Double.isNaN(altLikelihood)) {
	            score = 0.5f;
	        }
	        return -1.0*Utils.log10(score);
	    }else{
	        return -1.0;
	    }
	}
   
	/**
	 * Count over depth, so 3 of 12 gives 0.25. It returns -1 when the key is absent, no alternate
	 * was seen, or the depth is 0.
	 */
	public double CalculateAF(byte a){
		if(hasAlt && alts.containsKey(a) && getTotal() != 0){
			if (af > 0) {
				return af;
			} else {
				return (double) alts.get(a) / getTotal();
			}
		}else{
			return -1.0;
		}
	}

	/**
    * Uses the likelihood score
    * @param minscore
    * @return true if will continue to score or false otherwise
    */
   public boolean thresholdOnscore(double minscore){

       if(completelyFiltered) {return false;}
       List<Byte> l = new ArrayList<>();
       Consumer<Byte> rmfunc = (k) -> {
           double score = CalculateScore(k, CalculateAF(k));
           if(score < minscore){
               l.add(k);
           }
       };
       alts.keySet().forEach(rmfunc);
       l.stream().parallel().forEach( remove );
       if(alts.isEmpty()){
           hasAlt = false;
           setCompletelyFiltered(true, "Score");
           return false;
       }else{
       	if (alts.keySet().size() == 1) {
       		Byte k = alts.keySet().stream().findFirst().get();
       		score  = CalculateScore(k, CalculateAF(k));
       	} else {
       		score = -1.0;
       	}
           return true;
       }

   }
   
	/**
	 * @param minaf
	 * @return true if will continue to score or false otherwise
	 */
	public boolean thresholdOnAF(double minaf){
    	if(completelyFiltered) {return false;}
    	List<Byte> l = new ArrayList<>();
    	Consumer<Byte> rmfunc = (k) -> {
    		double af = CalculateAF(k);
    		if(af < minaf){
    			l.add(k);
    		}
    	};
    	alts.keySet().forEach(rmfunc);
    	l.stream().parallel().forEach( remove );
    	if(alts.isEmpty()){
    		hasAlt = false;
    		setCompletelyFiltered(true, "AF");
    		return false;
		}else{
			if (alts.keySet().size() == 1) {
				this.af = CalculateAF(alts.keySet().stream().findFirst().get());
			} else {
				af = -1.0;
			}
    		return true;
		}
		
	}
	
	/**
	 * The filter test divides the score by 25.5 before CalculateQuality, while the value cached
	 * for a single survivor uses the unscaled score. It returns true whenever any alternate
	 * remains.
	 */
	public boolean thresholdOnCallQuality(int qual) {
		 if(completelyFiltered) {return false;}
	       List<Byte> l = new ArrayList<>();
	       Consumer<Byte> rmfunc = (k) -> {
	           double score = CalculateQuality(CalculateScore(k, CalculateAF(k))/25.5);
	           if(score < qual){
	               l.add(k);
	           }
	       };
	       alts.keySet().forEach(rmfunc);
	       l.stream().parallel().forEach( remove );
	       if(alts.isEmpty()){
	           hasAlt = false;
	           setCompletelyFiltered(true, "callQuality");
	           return false;
	       }else{
	       	if (alts.keySet().size() == 1) {
	       		Byte k = alts.keySet().stream().findFirst().get();
	       		callQuality = CalculateQuality(CalculateScore(k, CalculateAF(k)));
	       	} else {
	       		callQuality = -1;
	       	}
	       	
	       	if (callQuality >= qual) {
	       		return true;
	       	}
	           return true;
	       }
	}
	
	

	/**
	 * Converts a log-likelihood score into a call quality, capped at 255.
	 * @param score 
	 */
	private int CalculateQuality(double score) {
		if (callQuality > 0) {
            return callQuality;
        }
		double ff = Math.pow(10,score);

		double er = 1.34 * ErrorFunction.errorFunctionInverse(1.0-(ff)/(ff+1.0)) / Math.sqrt(2.0);
		return Math.min(255, (int) ((255.0) * (-10*Utils.log10(er))));
	}

	/**
    * Will throw out any that have a strongly biased nature
    * @param ratio5p minimum ratio 5p to total
    * @return
    */
   public boolean thresholdOn5prime(int ratio5p){
       if(completelyFiltered) {return false;}
       alts.forEach((k,v) -> {
           if(v == 0){
               alts.remove(k);
           }
           if(!( five.isEmpty() )){
        	   int ratio = (int) Math.round((double) five.get(k) / v);
               if(ratio < ratio5p){

                   alts.remove(k);
               }
           }
       });
       if(alts.isEmpty()){
           setRef(true);
           setCompletelyFiltered(true, "five prime");
           return false;
       }
       return true;
   }
   
 
   /**
    * Mirror of the 5' filter using the summed 3' distances.
    */
   public boolean thresholdOn3prime( int ratio3p){
       if(completelyFiltered) {return false;}
       alts.forEach((k,v) -> {
           if(v == 0){
               alts.remove(k);
          }
           if(!( three.isEmpty() ) ){
        	   int ratio = (int) Math.round((double) three.get(k) / v);
               if(ratio < ratio3p){
                   alts.remove(k);
               }
           }
       });
       if(alts.isEmpty() ){
           setRef(true);
           setCompletelyFiltered(true, "three prime");
           return false;
       }
       return true;
   }
  
   
	/**
	 * A lone alternate with frequency above 0.7 passes at once, and its frequency is cached in af.
	 */
	public boolean thresholdOnQualityDifference(int minQualityDifference){
	       if(completelyFiltered) {return false;}
	      
		if (alts.size() ==1) {
			if(alts.keySet().size() == 1) {
		        if (af < 0) {
		        	Byte k = alts.keySet().stream().findFirst().get();
		       	   af = CalculateAF(k);
		       	   if (af > 0.7) {
		       		   return true;
		       	   }
		        	
		        } else {
		        	 if (af > 0.7) {
		        		 return true;
		        	 }
		        }
		       
			} else {
				af = -1;
			}
			
			
		}
		
	       List<Byte> l = new ArrayList<>();
      
	       
	       // Only alternates below 0.7 frequency are tested. With refQual 38, alternate quality 20
	       // and a limit of 10, the difference 18 removes the alternate.
	       Consumer<Byte> rmfunc = (k) -> {
	    	   
	    	   double af2 = CalculateAF(k);
	    	   if (af2 < 0.7) {
	    		   int diff  = Math.abs(refQual - quals.get(k));
	    		   if(diff > minQualityDifference){
	   	               l.add(k);
	   	           }
	    	   }
	    	  
	       };
	       alts.keySet().forEach(rmfunc);
	       l.stream().parallel().forEach( remove );
	       if(alts.isEmpty()){
	           hasAlt = false;
	           setCompletelyFiltered(true, "quality difference");
	           return false;
	       }
	       return true;
	}
	
	/**
	 * Judges the whole site by its stretch alone; the alternates are not examined.
	 */
	public boolean thresholdOnhomopolymer(int maxStretch) {
	       if(completelyFiltered) {return false;}
		if (stretch > maxStretch) {
			   hasAlt = false;
	           setCompletelyFiltered(true, "quality difference");
	           return false;
		}
		
		return true;
	}

	/**
	 * Scores alternates in key-set order and keeps the first on ties because of the strict >. The
	 * winner's score and frequency go into the caches before the other alternates are removed.
	 */
	public void keepMostSignificantAlt() {
		if (alts.keySet().size() <= 1) {
			return;
		}	
		List<Byte> l = alts.keySet().stream().collect(Collectors.toList());
		
		int idx = 0;
		double bestAF = CalculateAF(l.get(0));
		double bestScore = CalculateScore(l.get(0), bestAF);
		
		for (int i = 1; i < l.size(); i++) {
			double altAF = CalculateAF(l.get(i));
			double altScore = CalculateScore(l.get(i), altAF);
			if (altScore > bestScore) {
				idx = i;
				bestScore = altScore;
			 	bestAF = altAF;
			}
		}
		Byte key = l.get(idx);
		
		score = bestScore;
		af = bestAF;
		
		alts.keySet().stream().forEach( (k) -> { if (k != key) { alts.remove(k );}});  
	}

    /**
     * Same four clamped counts as getDP4String, returned as an array.
     */
    public int[] getDP4(byte key) {
    	return new int[]{Math.max(refStrands.get(0), 0), Math.max(refStrands.get(1),0), Math.max(strands.get(key).get(0), 0), Math.max(strands.get(key).get(1),0)};
    }

	/**
	 * Counts occurrences of each inserted sequence at this site.
	 */
	public void addIns(String key, byte insertionQuality) {
		 if (insAlt.containsKey(key)) {
	         insAlt.put(key, insAlt.get(key) + 1);
	     } else {
	    	 insAlt.put(key,1);
	     }
		 if (this.insQuality < insertionQuality) {
			 
		 }
	}
	
	
	/**
     * Keeps only the most frequent insertion, carrying the summed count of all insertions.
     *
     */
    public void reduceIndel( ) {
    	if (varType != 1) {
    		return;
    	}
    	if (insAlt.isEmpty()) {
    		return;
    	}
    	Optional<String> res = insAlt.keySet().stream().reduce( (acc, elem) -> ( insAlt.get(acc) >= insAlt.get(elem)) ? acc : elem);
    	if (res.isPresent() ) {
    		String key = res.get();
    		int val = insAlt.values().stream().mapToInt(i -> i).sum();
    		insAlt.clear();
    		insAlt.put(key, val);
    	}
    }
    
    /**
     * Number of distinct insertion strings, which is 1 after reduceIndel; -1 when the site is not
     * varType 1 or has none.
     */
    public int getInsCount() {
	   	if (varType != 1 || insAlt.isEmpty()) {
    		return -1;
    	}
	   	return insAlt.size();
   }

	/**
	 * Stores into insRefQuality, overwriting any earlier value.
	 */
	public void addinsQual(byte insertionQuality) {
		this.insRefQuality = insertionQuality;
	}

}
