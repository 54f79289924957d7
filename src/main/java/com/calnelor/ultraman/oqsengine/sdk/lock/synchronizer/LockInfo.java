package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer;

import java.util.List;

/**
 * A thread's remote lock: the uuid it is held under, the locked ids and the token the engine
 * may give for it (null when none).
 */
public class LockInfo {

    private final String uuid;

    private final List<Long> ids;

    /**
     * The only mutable field; it stays null until setToken is called.
     */
    private String token;

    /**
     * The id list is kept as passed, not copied.
     */
    public LockInfo(String uuid, List<Long> ids) {
        this.uuid = uuid;
        this.ids = ids;
    }

    public String getUuid() {
        return uuid;
    }

    public List<Long> getIds() {
        return ids;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "LockInfo{uuid='" + uuid + "', ids=" + ids + ", token='" + token + "'}";
    }
}
