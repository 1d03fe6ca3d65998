// Stand-in for the vendor's string helpers.
package com.xilinx.rapidwright.util;

public class StringTools {
    /** Drops one pair of surrounding double quotes, where there. */
    public static String removeOuterQuotes(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
