/*
 * Holds the settings of one field in mutable fields; each setter changes this instance and returns
 * it, so a chain of calls builds up one object, and a config passed to two fields is shared by
 * both.
 */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Formula;

/**
 * The config of a field, with fluent setters. A negative max means no length limit; calculate type
 * 2 marks a formula field.
 */
public class FieldConfig {

    /**
     * Fields start editable; every other flag starts false, with no delimiter, no formula and
     * calculate type 0.
     */
    private boolean editable = true;

    private boolean system = false;

    private boolean required = false;

    private boolean identifie = false;

    private boolean splittable = false;

    private String delimiter = null;

    private long max = -1;

    private Formula formula = null;

    private int calculateType = 0;

    public boolean isEditable() {
        return editable;
    }

    public FieldConfig editable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public boolean isSystem() {
        return system;
    }

    public FieldConfig system(boolean system) {
        this.system = system;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public FieldConfig required(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isIdentifie() {
        return identifie;
    }

    /**
     * The identifier flag is what IEntityClassHelper.toFieldUp sends as the field's identifier.
     */
    public FieldConfig identifie(boolean identifie) {
        this.identifie = identifie;
        return this;
    }

    public boolean isSplittable() {
        return splittable;
    }

    public FieldConfig splittable(boolean splittable) {
        this.splittable = splittable;
        return this;
    }

    /**
     * The delimiter of a splittable value, matched literally.
     */
    public String getDelimiter() {
        return delimiter;
    }

    public FieldConfig delimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public long getMax() {
        return max;
    }

    public FieldConfig max(long max) {
        this.max = max;
        return this;
    }

    public Formula getFormula() {
        return formula;
    }

    public FieldConfig formula(Formula formula) {
        this.formula = formula;
        return this;
    }

    public int getCalculateType() {
        return calculateType;
    }

    public FieldConfig calculateType(int calculateType) {
        this.calculateType = calculateType;
        return this;
    }

    /**
     * A new config with the same settings.
     */
    public FieldConfig copy() {
        // Copies each setting into a new config, so changing the copy's flags leaves this one as
        // it is; the Formula object itself is not copied, and both configs refer to the same
        // instance.
        return new FieldConfig()
            .editable(editable)
            .system(system)
            .required(required)
            .identifie(identifie)
            .splittable(splittable)
            .delimiter(delimiter)
            .max(max)
            .formula(formula)
            .calculateType(calculateType);
    }
}
