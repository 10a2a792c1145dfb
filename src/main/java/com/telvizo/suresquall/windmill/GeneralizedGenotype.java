/*
 * Enumerates the ten unordered pairs of A, C, G and T as genotypes, with bases stored as bytes so
 * raw base bytes can be matched against them.
 */
package com.telvizo.suresquall.windmill;

/**
 * The diploid genotypes over A, C, G and T.
 */
public enum GeneralizedGenotype {
    AA('A', 'A'), AC('A', 'C'), AG('A', 'G'), AT('A', 'T'),
    CC('C', 'C'), CG('C', 'G'), CT('C', 'T'),
    GG('G', 'G'), GT('G', 'T'),
    TT('T', 'T');

    public final byte base1;
    public final byte base2;

    GeneralizedGenotype(char base1, char base2) {
        this.base1 = (byte) base1;
        this.base2 = (byte) base2;
    }

    public static GeneralizedGenotype createDiploidGenotype(byte base1, byte base2) {
        for (GeneralizedGenotype genotype : values()) {
            // Order is ignored, so bytes C then A give AC; lower-case bases match nothing and
            // throw.
            if (genotype.base1 == base1 && genotype.base2 == base2 || genotype.base1 == base2 && genotype.base2 == base1) {
                return genotype;
            }
        }
        throw new IllegalArgumentException("not a genotype of A, C, G and T: " + (char) base1 + (char) base2);
    }
}
