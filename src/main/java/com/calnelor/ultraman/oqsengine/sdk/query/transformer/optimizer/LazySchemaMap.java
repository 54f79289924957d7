package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A map whose values are loaded on first get, by key. The loader's exception, if any, reaches
 * the caller of get. Key set, entries and size cover the entries loaded so far.
 *
 * @param <V> value type
 */
public class LazySchemaMap<V> extends AbstractMap<String, V> implements Map<String, V> {

    private final Function<String, V> loader;

    private final Map<String, V> loaded = new ConcurrentHashMap<>();

    public LazySchemaMap(Function<String, V> loader) {
        this.loader = loader;
    }

    @Override
    public V get(Object key) {
        if (!(key instanceof String)) {
            // Non-string keys, null included, give null without calling the loader.
            return null;
        }
        // The loader must not read this map itself, because ConcurrentHashMap does not allow
        // recursive computeIfAbsent. A null result is not stored, so the next get loads again.
        return loaded.computeIfAbsent((String) key, loader);
    }

    @Override
    public V put(String key, V value) {
        // A null value throws NullPointerException, as ConcurrentHashMap does.
        return loaded.put(key, value);
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        return loaded.entrySet();
    }
}
