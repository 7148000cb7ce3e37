/*
 * Small string helpers, two of them delegating to Apache Commons Lang.
 */
package com.valnetra.dst_agent.acc_dbutils;

public final class StringUtils {
    public static final String COMMA = ",";

    /**
     * Null and whitespace-only values both count as empty, so "  " returns true.
     */
    public static boolean isEmpty(String value) {
        if (null == value) {
            return true;
        }
        return value.trim().equals("");
    }

    public static boolean containsIgnoreCase(final String str, final String searchStr) {
        return org.apache.commons.lang3.StringUtils.containsIgnoreCase(str, searchStr);
    }

    //wrap string with quote symbol
    public static String wrap(String s, String quoteSymbol) {
        return org.apache.commons.lang3.StringUtils.wrap(s, quoteSymbol);
    }

    /**
     * The delimiter is a regular expression for split: "a.b" split on "." matches every character,
     * leaves an empty array and returns null.
     */
    public static String splitAndGetFirstElement(String value, String delimiter) {
        if (null == value || null == delimiter) {
            return null;
        }
        String[] elementsList = value.split(delimiter);
        if (0 == elementsList.length) {
            return null;
        } else {
            return elementsList[0];
        }
    }

    private StringUtils() {
    }
}
