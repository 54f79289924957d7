/*
 * Holds one sticky string that is set when the object is built and never changes.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade;

public class StickySession {

    private final String sticky;

    public StickySession(String sticky) {
        this.sticky = sticky;
    }

    public String getSticky() {
        return sticky;
    }
}
