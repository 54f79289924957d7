package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import java.util.List;

/**
 * The formula of a calculated field; the arguments name the values it needs.
 */
public class Formula {

    private final List<String> arguments;

    public Formula(List<String> arguments) {
        // The list is kept as given, not copied, and may be null.
        this.arguments = arguments;
    }

    /**
     * The argument names, may be null.
     */
    public List<String> getArguments() {
        return arguments;
    }
}
