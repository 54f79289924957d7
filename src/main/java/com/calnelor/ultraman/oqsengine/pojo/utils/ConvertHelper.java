package com.calnelor.ultraman.oqsengine.pojo.utils;

import java.math.BigDecimal;

/**
 * Value to text.
 */
public final class ConvertHelper {

    private ConvertHelper() {
    }

    /**
     * The text form of a value (null for null); decimals are written without exponent.
     */
    public static String convert(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form; for example, 1E+3 gives "1000", not "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
