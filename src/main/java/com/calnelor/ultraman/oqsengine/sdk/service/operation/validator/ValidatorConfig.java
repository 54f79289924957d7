package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

/**
 * Settings shared by the field validators.
 */
public class ValidatorConfig {

    /**
     * When true an invalid value is rejected; when false it is only logged and let through.
     */
    private boolean failOnInvalid = true;

    /**
     * Defaults to true, so validators reject invalid values unless this is turned off.
     */
    public boolean isFailOnInvalid() {
        return failOnInvalid;
    }

    public void setFailOnInvalid(boolean failOnInvalid) {
        this.failOnInvalid = failOnInvalid;
    }
}
