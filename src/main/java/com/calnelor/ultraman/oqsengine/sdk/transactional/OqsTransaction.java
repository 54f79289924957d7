package com.calnelor.ultraman.oqsengine.sdk.transactional;

import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One frame of the transaction stack: the engine transaction (id, sticky session and the client of
 * the engine that began it) a call runs in. Only the owner frame began it and commits or rolls it
 * back; a frame that joined shares the owner's callbacks.
 */
public class OqsTransaction {

    private final long id;

    private final String stickySession;

    private final String name;

    private final Propagation propagation;

    private final boolean owner;

    /**
     * Shared by reference between the owner and every frame that joined it, so callbacks
     * registered in a joined frame run when the owner commits.
     */
    private final List<TransactionCallback> callbacks;

    private final EntityServiceClient client;

    /**
     * A frame that begins a transaction on that client's engine.
     */
    public OqsTransaction(long id, String stickySession, String name, Propagation propagation, EntityServiceClient client) {
        // Copy-on-write: commit iterates a snapshot, so a callback added meanwhile does not break
        // the iteration and is not run in that pass.
        this(id, stickySession, name, propagation, true, new CopyOnWriteArrayList<>(), client);
    }

    private OqsTransaction(long id, String stickySession, String name, Propagation propagation, boolean owner,
                           List<TransactionCallback> callbacks, EntityServiceClient client) {
        this.client = client;
        this.id = id;
        this.stickySession = stickySession;
        this.name = name;
        this.propagation = propagation;
        this.owner = owner;
        this.callbacks = callbacks;
    }

    /**
     * A frame that joins this transaction.
     */
    public OqsTransaction join(String name, Propagation propagation) {
        // Same id, sticky session, client and callback list; owner is false, so the manager never
        // commits or rolls back through this frame.
        return new OqsTransaction(id, stickySession, name, propagation, false, callbacks, client);
    }

    public long getId() {
        return id;
    }

    public String getStickySession() {
        return stickySession;
    }

    public EntityServiceClient getClient() {
        return client;
    }

    public String getName() {
        return name;
    }

    public Propagation getPropagation() {
        return propagation;
    }

    public boolean isOwner() {
        return owner;
    }

    /**
     * Callbacks to run after a successful commit.
     */
    public List<TransactionCallback> getCallbacks() {
        return callbacks;
    }

    public void addCallback(TransactionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public String toString() {
        return "OqsTransaction{id=" + id + ", name='" + name + "', propagation=" + propagation + ", owner=" + owner + '}';
    }
}
