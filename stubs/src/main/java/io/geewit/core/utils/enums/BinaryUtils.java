// Stand-in for the io.geewit utility library, which no registry serves.
package io.geewit.core.utils.enums;

import java.util.EnumSet;

/**
 * Stand-in for the utility library's enum bit-mask helper.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    /**
     * The bit mask of the set: bit i is set when the constant with ordinal i is in the set.
     */
    public static <E extends Enum<E>> int toBinary(EnumSet<E> enumSet) {
        int binary = 0;
        for (E e : enumSet) {
            binary |= 1 << e.ordinal();
        }
        return binary;
    }
}
