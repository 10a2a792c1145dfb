/*
 * Declares one public string constant shared through a static field.
 */
package com.telvizo.genepanel.constants;

public class QCMetricKeys {
    public static final String EMPTY_STRING = "";
}
