package com.calnelor.ultraman.oqsengine.sdk.lock;

/**
 * Lock settings: waitTime is how long a lock waits for the engine, in milliseconds; 0 (the
 * default) or less waits without limit.
 */
public class LockConfig {

    private long waitTime;

    /**
     * Leaves waitTime at 0, which means wait without limit.
     */
    public LockConfig() {
    }

    /**
     * In milliseconds; pass a positive value to bound the wait.
     */
    public LockConfig(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }
}
