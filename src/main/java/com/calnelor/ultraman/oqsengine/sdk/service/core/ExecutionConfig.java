package com.calnelor.ultraman.oqsengine.sdk.service.core;

import com.calnelor.ultraman.oqsengine.sdk.compatibilty.CompatibilityLine;

/**
 * Execution settings of the entity facade.
 */
public class ExecutionConfig {

    /**
     * Sent as the "force" header on deletes.
     */
    private boolean force = false;

    /**
     * Applies the current user's data rules to queries and single-record reads.
     */
    private boolean usePermission = false;

    /**
     * How query conditions are encoded for the engine.
     */
    private CompatibilityLine compatibilityLine = new CompatibilityLine();

    /**
     * Conditions on fields the schema does not know are dropped (true) or make the query empty
     * (false).
     */
    private boolean skipNoneExists = true;

    /**
     * Every switch defaults to off except skipNoneExists, so unknown condition fields are dropped
     * unless this is changed.
     */
    public boolean getForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean getUsePermission() {
        return usePermission;
    }

    public void setUsePermission(boolean usePermission) {
        this.usePermission = usePermission;
    }

    public CompatibilityLine getCompatibilityLine() {
        return compatibilityLine;
    }

    /**
     * The instance is stored as given; a null argument is not replaced with a default here.
     */
    public void setCompatibilityLine(CompatibilityLine compatibilityLine) {
        this.compatibilityLine = compatibilityLine;
    }

    public boolean getSkipNoneExists() {
        return skipNoneExists;
    }

    public void setSkipNoneExists(boolean skipNoneExists) {
        this.skipNoneExists = skipNoneExists;
    }
}
