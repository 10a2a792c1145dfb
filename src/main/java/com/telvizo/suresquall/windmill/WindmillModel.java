/*
 * Computes log10 genotype likelihoods for SNP and indel sites from read counts and Phred base
 * qualities, then turns them into PL strings, GQ values and genotype calls. The constructor
 * converts a per-base error rate into two log10 terms. computeLog10Likelihoods and
 * computeLog10IndelLikelihoods add those terms to quality-derived terms to get per-allele values.
 * getGenotypeLikelihoods and the two getIndelGenotypeLikelihoods methods then weight those values
 * by allele counts and frequency-based priors. Static helpers map bases to indices, pick
 * ref/het/hom values out of genotype-ordinal arrays, and convert log10 likelihoods to PLs and GQ.
 */
package com.telvizo.suresquall.windmill;

import com.telvizo.math.Utils;
import com.telvizo.suresquall.windmill.entities.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class WindmillModel {

    /**
     * Upper bound for every PL written by GLsToPLs; getGenotypeIndel also writes it as both the
     * last PL and the GQ when GQ truncates to zero.
     */
    public static final int MAX_PL = 255;
    /**
     * Lookup indexed by the byte value of a base: A/C/G/T in either case give 0..3, '*' shares A's
     * index 0, and every other byte maps to -1.
     */
    private final static int[] baseIndexMap = new int[256];
    private double logLikelihoodOfNoALTs = 0.0;
    protected double log10MLE;
    protected double log10MAP;
    /**
     * Used as theta by GetSNPPriors.
     */
    private double snpHet = 0.25;
    private int ploidy = 2;
    private double log10_error_3;//log10(error / 3)
    /**
     * log10 probability that a base is read correctly under the model error rate.
     */
    private double log10_1_minus_error;
    protected static final double log10_3;

    static {
        Arrays.fill(baseIndexMap, -1);
        baseIndexMap['A'] = 0;
        baseIndexMap['a'] = 0;
        baseIndexMap['*'] = 0;
        baseIndexMap['C'] = 1;
        baseIndexMap['c'] = 1;
        baseIndexMap['G'] = 2;
        baseIndexMap['g'] = 2;
        baseIndexMap['T'] = 3;
        baseIndexMap['t'] = 3;
        log10_3 = Math.log10(3.0);
    }

    /**
     * The error rate must lie strictly between 0 and 1 for both logs to be finite. For example,
     * error 0.01 gives log10_error_3 = -2 - 0.477 = -2.477 and log10_1_minus_error ≈ -0.00436.
     */
    public WindmillModel(int ploidy, float error) {
        this.ploidy = ploidy;
        this.log10_error_3 = Math.log10(error) - log10_3;
        this.log10_1_minus_error = Math.log10(1.0 - error);
    }

    /**
     * Entry i (1..N) is log10(theta / i), and entry 0 takes the remaining mass. Example: N=2 and
     * theta=0.25 give terms 0.25 and 0.125 with a sum of 0.375, so priors[0] = log10(0.625) ≈
     * -0.204. If the terms sum to 1 or more, entry 0 becomes -Infinity or NaN.
     */
    public static double[] computeAlleleFrequencyPriors(final int N, final double theta) {
        final double[] priors = new double[N + 1];

        // the prior for i alternate alleles is theta / i
        double sum = 0.0;
        for ( int i = 1; i <= N; i++) {
            final double value = theta / i;
            priors[i] = Math.log10(value);
            sum += value;
        }

        // null frequency for AF=0 is (1 - sum(all other frequencies))
        priors[0] = Math.log10(1.0 - sum);

        return priors;
    }

    public double[] GetSNPPriors(int numCalledAlleles) {
        return computeAlleleFrequencyPriors(numCalledAlleles, snpHet);
    }

    /**
     * Phred model: a matching base scores log10(1 - 10^(-q/10)), and a mismatch scores -q/10 -
     * log10(3), which spreads the error over the three other bases. For q=20, a match scores ≈
     * -0.00436 and a mismatch scores ≈ -2.477.
     */
    protected double log10PofObservingBaseGivenChromosome(byte trueBase, byte observedBase, int qual) {
        return trueBase == observedBase ? Math.log10(1.0 - Math.pow(10,qual / -10.0)) : qual / -10.0 + -log10_3;
    }

    /**
     * For each candidate true base, sums over the four observed bases, in linear space, the model
     * error term times the quality terms for both given alleles. The log10 of that sum is stored
     * at the base's index. A quality of 0 or less drops that allele's term entirely.
     */
    protected double[] computeLog10Likelihoods(byte ref, int refQual, byte alt, int altQual) {
        final double[] likelihoods = new double[4];
        byte[] bases = new byte[]{'A','T','G','C'};
        for ( final byte trueBase : bases ) {
            double likelihood  = 0.0;
            for ( final byte obsBase : bases ) {
                // perform a weighted sum of the likelihoods
                double temp = (( trueBase == obsBase ) ? log10_1_minus_error : log10_error_3 );
                if (refQual > 0)
                    temp += log10PofObservingBaseGivenChromosome(ref, obsBase, refQual);
                if (altQual > 0)
                    temp += log10PofObservingBaseGivenChromosome(alt, obsBase, altQual);
                // Log values cannot be added as probabilities, so each term is converted back to
                // linear space before summing.
                likelihood += Math.pow(10,temp);
            }
            // The loop runs in A,T,G,C order, but the result is stored in index order A=0, C=1,
            // G=2, T=3.
            likelihoods[simpleBaseToBaseIndex(trueBase)] = Math.log10(likelihood);
        }

        return likelihoods;
    }

    /**
     * Picks the most likely of 0/0, 0/1 and 1/1 and formats it as GT:PL:GQ.
     */
    public static String getGenotypeIndel(final double[] PofDgivenG) {
        if (PofDgivenG == null)
            return "";

        int index = -1;
        double max = Double.NEGATIVE_INFINITY;
        for ( int i = 0; i < PofDgivenG.length; i++ ) {
            // Because the test is >=, ties go to the later index.
            if ( PofDgivenG[i] >= max ) {
                max = PofDgivenG[i];
                index = i;
            }
        }
        // Any index outside 0..2 keeps this default.
        String sGT = "1/1";
        switch(index) {
            case 0:
                sGT = "0/0"; break;

            case 1:
                sGT = "0/1"; break;

            case 2:
                sGT = "1/1"; break;
        }
        String sPL = convertLikelihoodsToPLString(PofDgivenG);
        // GQ always comes from index 1. The log10 value q from getGQLog10FromLikelihoods becomes
        // 10·10^(-q/10), truncated. Example: q = -1.5 gives 10·10^0.15 ≈ 14.1, so GQ = 14.
        int GQ = (int)(10.0 * Math.pow(10.0,-1.0 * getGQLog10FromLikelihoods(1, PofDgivenG) / 10.0));
        // When truncation gives 0, a fixed call is returned in place of the computed genotype and
        // PLs.
        if (GQ == 0)
            return "1/0" + ":" + "0,0,"+String.valueOf(MAX_PL) + ":" + String.valueOf(MAX_PL);
        else
            return sGT + ":" + sPL + ":" + String.valueOf(GQ);
    }

    /**
     * indel[0]+indel[1] is the reference count and indel[2]+indel[3] the alternate count, with
     * variantFreq = alt / total. Any exception, such as an array shorter than 4, returns null,
     * which getGenotypeIndel turns into "". A zero total yields a NaN frequency rather than an
     * exception.
     */
    public double[] getIndelGenotypeLikelihoods(Var v, int[] indel) {
        try {
            final double variantFreq = (double)(indel[2] + indel[3]) / (indel[0] + indel[1] + indel[2] + indel[3]);
            final int ref = indel[0] + indel[1];
            final byte refQual = v.getInsRefQuality();
            final byte altQual = v.getInsQuality();
            final int alt = indel[2] + indel[3];
            double[] PofDgivenGL = computeLog10IndelLikelihoods(ref,refQual,alt,altQual);
            // Subtracting these log priors multiplies by the frequency: minus priorRefE is ×vf,
            // minus priorRefEr is ×(1−vf), minus priorHetE is ×1/2.
            final double priorRefE = Math.log10(1.0 / variantFreq);
            final double priorRefEr = Math.log10(1.0 / (1.0-variantFreq));
            final double priorHetE = Math.log10(2.0);
            final double[] logLikelihoods = new double[3];
            double temp;
            // Index 0 adds two halves, each ref·10^L0·1/2, so the result equals log10(ref·10^L0).
            double d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorHetE));
            temp = 0.0;
            temp += d0;
            d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorHetE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[0] += temp;
            temp = 0.0;
            // Index 1 mixes the two alleles. Example: 6 ref and 4 alt reads give vf=0.4, so the
            // sum is 6·10^L0·0.6 + 4·10^L1·0.4.
            d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorRefEr));
            temp += d0;
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorRefE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[1] += temp;
            temp = 0.0;
            // Index 2 mirrors index 0 for the alternate allele, giving log10(alt·10^L1).
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorHetE));
            temp += d0;
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorHetE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[2] += temp;
            return Utils.logNormalize(logLikelihoods, true, false);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Same computation as the Var overload, but the caller supplies both qualities directly.
     */
    public double[] getIndelGenotypeLikelihoods(int[] indel, byte refQual, byte altQual) {
        try {
            final double variantFreq = (double)(indel[2] + indel[3]) / (indel[0] + indel[1] + indel[2] + indel[3]);
            final int ref = indel[0] + indel[1];
            final int alt = indel[2] + indel[3];
            double[] PofDgivenGL = computeLog10IndelLikelihoods(ref,refQual,alt,altQual);
            final double priorRefE = Math.log10(1.0 / variantFreq);
            final double priorRefEr = Math.log10(1.0 / (1.0-variantFreq));
            final double priorHetE = Math.log10(2.0);
            final double[] logLikelihoods = new double[3];
            double temp;
            double d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorHetE));
            temp = 0.0;
            temp += d0;
            d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorHetE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[0] += temp;
            temp = 0.0;
            d0 = ref * Math.pow(10,(PofDgivenGL[0]-priorRefEr));
            temp += d0;
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorRefE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[1] += temp;
            temp = 0.0;
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorHetE));
            temp += d0;
            d0 = alt * Math.pow(10,(PofDgivenGL[1]-priorHetE));
            temp += d0;
            temp = Math.log10(temp);
            logLikelihoods[2] += temp;
            return Utils.logNormalize(logLikelihoods, true, false);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * ll[0] = log10(ref) + log10(1−error) + log10(1 − 10^(-refQual/10)), and ll[1] = log10(alt) +
     * log10(error/3) − altQual/10 − log10 3. Either entry stays 0.0 when its count or quality is
     * zero. Example: ref=5, refQual=30 and error 0.01 give 0.699 − 0.00436 − 0.00043 ≈ 0.694.
     */
    protected double[] computeLog10IndelLikelihoods(int ref, byte refQual, int alt, byte altQual) {
        final double d0 = log10_1_minus_error;
        final double d1 = log10_error_3;
        final double d2 = refQual != 0 && ref != 0 ? Math.log10(1.0-Math.pow(10,refQual / -10.0)) : 0.0;
        double[] ll = new double[2];
        if (refQual != 0 && ref != 0){
            double temp = 0.0;
            double d = ref * Math.pow(10,(d0 + d2));
            temp += d;
            ll[0] = Math.log10(temp);
        }
        if (altQual != 0 && alt != 0) {
            double temp = 0.0;
            final double d2a = altQual / -10.0 + -log10_3;
            double d = alt * Math.pow(10,(d1 + d2a));
            temp += d;
            ll[1] = Math.log10(temp);
        }
        return ll;
    }

    /**
     * Reads a genotype-ordinal-indexed array into {hom-ref, het, hom-alt}. The het entry matches
     * either base order, a later match overwrites an earlier one, and a slot with no match stays
     * 0.0.
     */
    public static double[] extractRefHetHom(double[] likelihoods, byte ref, byte alt) {
        double r = 0.0;
        double het = 0.0;
        double h = 0.0;
        for ( final GeneralizedGenotype t : GeneralizedGenotype.values() ) {
            double temp = likelihoods[t.ordinal()];
            if (t.base1 == ref && t.base2 == ref )
                r = temp;
            if ( t.base1 == ref && t.base2 == alt || t.base1 == alt && t.base2 == ref )
                het = temp;
            if (t.base1 == alt && t.base2 == alt )
                h = temp;
        }
        return new double[]{r,het,h};
    }
    /**
     * Same extraction, restricted to the caller-supplied genotypes.
     */
    public static double[] extractRefHetHom(double[] likelihoods, byte ref, byte alt, GeneralizedGenotype[] values) {
        double r = 0.0;
        double het = 0.0;
        double h = 0.0;
        for ( GeneralizedGenotype t : values ) {
            double temp = likelihoods[t.ordinal()];
            if (t.base1 == ref && t.base2 == ref )
                r = temp;
            if ( t.base1 == ref && t.base2 == alt || t.base1 == alt && t.base2 == ref )
                het = temp;
            if (t.base1 == alt && t.base2 == alt )
                h = temp;
        }
        return new double[]{r,het,h};
    }
    /**
     * The alternate base must have an entry in getQuals(), otherwise unboxing throws. Note that
     * computeLog10Likelihoods receives alt as its first allele. Each generated genotype gets log10
     * of its two halves' linear likelihoods, each weighted by its read count and frequency prior.
     * Genotypes that are not generated stay 0.0.
     */
    public double[] getGenotypeLikelihoods(Var v, byte alt) {
        final int qAlt = v.getQuals().get(alt);
        final byte ref = v.getRefBase();
        final int qRef = v.getRefQual();
        final int[] r = v.getDP4(alt);
        // Alternate frequency is one minus the reference share of the total, from the first two
        // DP4 entries.
        final double variantFreq = 1.0 - (double)(r[0] + r[1]) / v.getTotal();
        final int refCount = r[0] + r[1];
        final double[] PofDgivenGL = computeLog10Likelihoods(alt, qAlt, ref, qRef);
        double priorRef = Math.log10(1.0/variantFreq);
        double priorRefE = Math.log10(1.0/(1.0-variantFreq));
        double priorHet = Math.log10(2.0);

        double[] GLs = new double[GeneralizedGenotype.values().length];
        ConcurrentHashMap<Byte,Integer> alts = v.getAlts();
        for (final GeneralizedGenotype t: MakePossibleGenotypes(v,refCount)) {
            int e1; int e2; double pe1; double pe2;
            if (t.base1 == ref || t.base2 == ref) {
                if (t.base1 == t.base2) {
                    // Homozygous reference: both halves use the reference count and a 1/2 weight.
                    e1 = refCount; e2 = refCount; pe1 = priorHet; pe2 = priorHet;
                } else {
                    // Mixed genotype: the reference half is weighted by 1−vf and the other half by
                    // vf, each with its own count.
                    pe1 = (t.base1 == ref ? priorRefE : priorRef);
                    pe2 = (t.base2 == ref ? priorRefE : priorRef);
                    e1 = (t.base1 == ref ? refCount : alts.get(t.base1));
                    e2 = (t.base2 == ref ? refCount : alts.get(t.base2));
                }
            } else {
                // Neither base is the reference: each half gets a 1/2 weight and its own alternate
                // count.
                pe1 = priorHet; pe2 = priorHet;
                e1 = alts.get(t.base1); e2 = alts.get(t.base2);
            }
            double temp = 0.0;
            double d0 = e1 * Math.pow(10,(PofDgivenGL[simpleBaseToBaseIndex(t.base1)]-pe1));
            temp += d0;
            d0 = e2 * Math.pow(10,(PofDgivenGL[simpleBaseToBaseIndex(t.base2)]-pe2));
            temp += d0;
            temp = Math.log10(temp);
            // The value is added onto 0.0, so a genotype listed twice by MakePossibleGenotypes
            // accumulates both sums.
            GLs[t.ordinal()] += temp;
        }

        return GLs;
    }


    /**
     * Since byte is signed, only 0..127 pass the check, and bytes above 127 throw. Unmapped
     * characters return -1.
     */
    public static int simpleBaseToBaseIndex(byte base) {
        if ( base < 0 || base > 255 )
            throw new IllegalArgumentException("Non-standard bases were encountered in either the input reference or BAM file(s)");

        return baseIndexMap[base];
    }


    /**
     * Builds unordered pairs, including same-base pairs, of alternate bases with nonzero counts,
     * in map key order. Example: {A:3, G:0, T:2} gives AA, AT and TT.
     */
    private List<byte[]> MakePossibleCombinations(Var v) {
        List<byte[]> temp = new ArrayList<>();
        ConcurrentHashMap<Byte,Integer> alt = v.getAlts();
        List<Byte> alist = alt.keySet().stream().collect(Collectors.toList());
        for (int bi = 0; bi < alist.size(); ++bi) {
            if (alt.get(alist.get(bi)) == 0) continue;
            for (int bj = bi; bj < alist.size(); ++bj) {
                if (alt.get(alist.get(bj)) == 0) continue;
                byte[] b = new byte[2];
                b[0] = alist.get(bi); b[1] = alist.get(bj);
                temp.add(b);
            }
        }
        return temp;
    }
    /**
     * Builds the same pairs as genotypes, silently skipping any pair that createDiploidGenotype
     * rejects. When the reference count is nonzero, it also adds ref/alt for each counted
     * alternate, or alt/alt when the reference is 'N'. That alt/alt genotype was already produced
     * by the first loop.
     */
    private List<GeneralizedGenotype> MakePossibleGenotypes(Var v, int r) {
        List<GeneralizedGenotype> temp = new ArrayList<>();
        ConcurrentHashMap<Byte,Integer> alt = v.getAlts();
        List<Byte> alist = alt.keySet().stream().collect(Collectors.toList());
        for (int bi = 0; bi < alist.size(); ++bi) {
            if (alt.get(alist.get(bi)) == 0) continue;
            for (int bj = bi; bj < alist.size(); ++bj) {
                if (alt.get(alist.get(bj)) == 0) continue;
                try {
                    temp.add(GeneralizedGenotype.createDiploidGenotype(alist.get(bi),alist.get(bj)));
                } catch (Exception ignored) {
                }
            }
        }
        // With no reference reads, no reference-containing genotypes are added.
        if (r == 0) return temp;
        byte rb = v.getRefBase();
        for (int bi = 0; bi < alist.size(); ++bi) {
            if (alt.get(alist.get(bi)) == 0) continue;
            try {
                GeneralizedGenotype gg;
                if (rb == 'N')
                    gg = GeneralizedGenotype.createDiploidGenotype(alist.get(bi),alist.get(bi));
                else
                    gg = GeneralizedGenotype.createDiploidGenotype(rb,alist.get(bi));
                temp.add(gg);
            } catch (Exception ignored) {
            }
        }
        return temp;
    }

    /**
     * Adds log priors and log likelihoods element by element, which multiplies them in linear
     * space. likelihoodDist must be at least as long as priorPairDist.
     */
    private static double[] computePosteriors(double[] priorPairDist, double[] likelihoodDist) {

        final double[] posteriors = new double[priorPairDist.length];

        for ( int i = 0; i < priorPairDist.length; i++ )
            posteriors[i] = priorPairDist[i] + likelihoodDist[i];
        return Utils.logNormalize(posteriors, true, false);
    }

    /**
     * Takes the chosen entry minus the best other entry and negates the difference. Example: [-3,
     * -0.5, -2] with sample 1 gives -0.5 − (-2) = 1.5, so the method returns -1.5. A tie with
     * another entry gives 0. A null array gives -Infinity.
     */
    public static double getGQLog10FromLikelihoods(int sample, double[] likelihoods) {
        if (likelihoods == null) {
            return Double.NEGATIVE_INFINITY;
        }

        double qual = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < likelihoods.length; i++) {
            if (i==sample) {
                continue;
            }
            if (likelihoods[i] >= qual) {
                qual = likelihoods[i];
            }
        }

        // qual contains now max(likelihoods[k]) for all k != sample
        qual = likelihoods[sample] - qual;

        if (qual < 0) {
            // QUAL can be negative if the chosen genotype is not the most likely one individually.
            // In this case, we compute the actual genotype probability and QUAL is the likelihood of it not being the chosen one
            final double[] normalized = Utils.logNormalize(likelihoods, false, false);
            double chosenGenotype = normalized[sample];
            return Math.log10(1-chosenGenotype);
        } else {
            // invert the sign
            return -1.0 * qual;
        }
    }

    /**
     * Joins PLs with commas, and null gives ".". Example: [-0.5, -2, -3] has max -0.5, so the PLs
     * are 0,15,25.
     */
    public static final String convertLikelihoodsToPLString(final double[] GLs) {
        if (GLs == null)
            return ".";

        final StringBuilder s = new StringBuilder();
        boolean first = true;
        for (final int pl : GLsToPLs(GLs)) {
            if (!first)
                s.append(",");
            else
                first = false;

            s.append(pl);
        }
        return s.toString();
    }
    /**
     * Reorders GLs by the given genotypes' ordinals first, so the PL order follows values.
     */
    public static final String convertLikelihoodsToPLString(final double[] GLs, GeneralizedGenotype[] values) {
        if (GLs == null)
            return ".";
        double[] g = new double[values.length];
        for (int i = 0; i < values.length; ++i) {
            g[i] = GLs[values[i].ordinal()];
        }

        final StringBuilder s = new StringBuilder();
        boolean first = true;
        for (final int pl : GLsToPLs(g)) {
            if (!first)
                s.append(",");
            else
                first = false;

            s.append(pl);
        }
        return s.toString();
    }

    /**
     * PL = round(-10·(GL − max)) capped at MAX_PL, so the most likely entry always gets 0. An
     * empty array gives no PLs.
     */
    private static final int[] GLsToPLs(final double[] GLs) {

        int[] PLs = new int[GLs.length];

        // find the maximum GL
        final double maxGL = maxGL(GLs);
        for ( int i = 0; i < GLs.length; i++ ) {
            // capped at MAX_PL
            PLs[i] = (int)Math.round(Math.min(-10 * (GLs[i] - maxGL), MAX_PL));
        }
        return PLs;
    }

    /**
     * Returns -Infinity for an empty array.
     */
    private static final double maxGL(double[] GLs) {
        double max = Double.NEGATIVE_INFINITY;
        for ( double gl : GLs ) {
            max = Math.max(max, gl);
        }
        return max;
    }
}
