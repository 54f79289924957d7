package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A literal value. Values are kept in their string (wire) form.
 */
public class ExpValue extends ExpNode {

    private final String strValue;

    private ExpValue(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Values of an object: one value per non-null element of a collection, otherwise one value.
     * The list is mutable. A null object gives null.
     */
    public static List<ExpNode> from(Object value) {
        if (value == null) {
            // Null rather than an empty list; an empty collection gives an empty list.
            return null;
        }
        List<ExpNode> values = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                // Null elements are skipped, so [1, null, 2] gives two values.
                if (element != null) {
                    values.add(fromSingle(element));
                }
            }
        } else {
            values.add(fromSingle(value));
        }
        return values;
    }

    /**
     * One value of the object's string form (a BigDecimal in plain notation).
     */
    public static ExpValue fromSingle(Object value) {
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: new BigDecimal("1E+3") gives "1000", where
            // toString gives "1E+3".
            return new ExpValue(((BigDecimal) value).toPlainString());
        }
        // from never passes null here; only a direct call can produce a null string value.
        return new ExpValue(value == null ? null : value.toString());
    }

    public static ExpValue literal(String value) {
        return new ExpValue(value);
    }

    public String getStrValue() {
        return strValue;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
