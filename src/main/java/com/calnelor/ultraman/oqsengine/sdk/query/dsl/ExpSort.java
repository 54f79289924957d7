package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of field sorts of a query.
 */
public class ExpSort extends ExpNode {

    /**
     * Kept in append order, and getSorts returns this live list.
     */
    private final List<FieldSort> sorts = new ArrayList<>();

    public static ExpSort init() {
        return new ExpSort();
    }

    /**
     * Appends a sort on the field code; dir "desc" (any case) sorts descending, anything else
     * ascending.
     */
    public ExpSort withSort(String code, String dir) {
        // "DESC" and "Desc" sort descending, while null, "asc" and any other text sort ascending.
        sorts.add(new FieldSort(code, Sort.DESCEND.getShort().equalsIgnoreCase(dir) ? Sort.DESCEND : Sort.ASCEND));
        return this;
    }

    public List<FieldSort> getSorts() {
        return sorts;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Sort direction; the short form is the wire name.
     */
    public enum Sort {
        ASCEND("asc"),
        DESCEND("desc");

        private final String shortName;

        Sort(String shortName) {
            this.shortName = shortName;
        }

        public String getShort() {
            return shortName;
        }
    }

    /**
     * One field and its direction.
     */
    public static class FieldSort {

        private final String code;

        private final Sort sort;

        public FieldSort(String code, Sort sort) {
            // The code is stored as given, with no null check.
            this.code = code;
            this.sort = sort;
        }

        public String getCode() {
            return code;
        }

        public Sort getSort() {
            return sort;
        }
    }
}
