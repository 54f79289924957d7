// Stand-in for the platform context library (com.calnelor.tech.base), which no registry serves.
package com.calnelor.tech.base.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's request context service: a per-thread map of context values keyed
 * by the key's name. The map is bound to the thread, not to the instance, so every instance sees
 * the context of the calling thread.
 */
public class ContextService {

    /**
     * A typed context key; its name is the map key (enums implement it with their own name()).
     */
    public interface ContextKey<T> {
        String name();
    }

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    /**
     * The value stored under the key's name on this thread, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) CONTEXT.get().get(key.name());
    }

    /**
     * A mutable copy of this thread's context; changing it does not change the context.
     */
    public Map<String, Object> getAll() {
        return new HashMap<>(CONTEXT.get());
    }

    /**
     * Replaces this thread's context with a copy of the given map.
     */
    public void fromMap(Map<String, Object> map) {
        CONTEXT.set(new HashMap<>(map));
    }

    /**
     * Drops this thread's context.
     */
    public void clear() {
        CONTEXT.remove();
    }
}
