package com.calnelor.ultraman.oqsengine.pojo.reader.record;

/**
 * The "cleared" value of a field. The single instance is compared by identity; on the wire it is the
 * string "$NULL$".
 */
public final class EmptyValue {

    private static final String MARKER = "$NULL$";

    /**
     * The only instance, since the constructor is private; compare with == rather than equals.
     */
    public static final EmptyValue emptyValue = new EmptyValue();

    private EmptyValue() {
    }

    /**
     * Whether a raw wire value is the "cleared" marker.
     */
    public static boolean isEmpty(String raw) {
        // Called on the constant, so a null raw value gives false instead of throwing.
        return MARKER.equals(raw);
    }

    @Override
    public String toString() {
        return MARKER;
    }
}
