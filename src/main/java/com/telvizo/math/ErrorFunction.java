/*
 * Delegates the inverse error function to Apache Commons Math's Erf.erfInv.
 */
package com.telvizo.math;

import org.apache.commons.math3.special.Erf;

public class ErrorFunction {

    public static double errorFunctionInverse(double x) {
        return Erf.erfInv(x);
    }
}
