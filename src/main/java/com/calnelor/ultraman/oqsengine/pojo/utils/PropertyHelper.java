package com.calnelor.ultraman.oqsengine.pojo.utils;

import io.vavr.Tuple;
import io.vavr.Tuple2;

/**
 * Names of related columns: a field f reached through relation r is the column "_r.f".
 */
public final class PropertyHelper {

    private static final String RELATED_PREFIX = "_";

    private static final String SEPARATOR = ".";

    private PropertyHelper() {
    }

    /**
     * Splits "_r.f" into (r, f); anything else (for example "r.id") gives null.
     */
    public static Tuple2<String, String> extractRelated(String name) {
        if (name == null || !name.startsWith(RELATED_PREFIX)) {
            return null;
        }
        // Splits at the first ".", so "_r.a.b" gives (r, a.b).
        int index = name.indexOf(SEPARATOR);
        if (index < 0) {
            return null;
        }
        return Tuple.of(name.substring(RELATED_PREFIX.length(), index), name.substring(index + 1));
    }

    /**
     * The column name of field reached through relation relCode: "_relCode.field".
     */
    public static String generateRelatedFieldName(String relCode, String field) {
        // Nothing is checked here. A "." inside relCode does not come back intact through
        // extractRelated, which splits at the first ".".
        return RELATED_PREFIX + relCode + SEPARATOR + field;
    }
}
