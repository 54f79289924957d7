package com.calnelor.ultraman.oqsengine.sdk.compatibilty;

import com.calnelor.ultraman.oqsengine.pojo.compatible.Compatibility;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The set of compatibility switches that are on.
 */
public class CompatibilityLine {

    private final Set<Compatibility> enabled;

    /**
     * The current line: UNDERSCORE_JOIN_FIELD on, NO_IDENTIFIER off.
     */
    public CompatibilityLine() {
        this(Compatibility.UNDERSCORE_JOIN_FIELD);
    }

    /**
     * Only the given switches are on.
     */
    public CompatibilityLine(Compatibility... enabled) {
        // An EnumSet ignores duplicates. With no arguments, every switch stays off.
        this.enabled = EnumSet.noneOf(Compatibility.class);
        this.enabled.addAll(Arrays.asList(enabled));
    }

    public boolean is(Compatibility compatibility) {
        return enabled.contains(compatibility);
    }
}
