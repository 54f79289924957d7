/*
 * Packs a dotted version string of exactly three numeric parts into one integer, giving each part
 * three decimal digits.
 */
package com.calnelor.ultraman.oqsengine.sdk.util;

public class VersionUtils {

    public static Integer toVersionInt(String version) {
        String[] split = version.split("\\.");

        if(split.length != 3) {
            throw new RuntimeException("Received invalid version string");
        }

        for (String part: split) {
            // A part that is not a number makes parseInt throw NumberFormatException here.
            if (Integer.parseInt(part) >= 1000) {
                throw new RuntimeException("Version string invalid, " + part + " is too large");
            }
        }

        int result = 0;
        // Weights parts from right to left by powers of 1000; for example, "1.2.3" gives 3 +
        // 2*1000 + 1*1000000 = 1002003.
        for(int i = split.length - 1; i >= 0; i -= 1) {
            result += (Integer.parseInt(split[i]) * Math.pow(1000D, split.length - 1 - i));
        }
        return result;
    }

}
