// Stand-in for the host's cache: a map that loads missing keys through its loader, with the settings' expiry and size bound.
package com.atlassian.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V> {

    private static final class Entry<V> {
        final V value;
        final long written;
        long accessed;

        Entry(V value, long now) {
            this.value = value;
            this.written = now;
            this.accessed = now;
        }
    }

    private final CacheLoader<K, V> loader;
    private final CacheSettings settings;
    private final Map<K, Entry<V>> map;
    /** Bumped on each removal, so a load that raced with it is not stored. */
    private long generation;

    Cache(CacheLoader<K, V> loader, CacheSettings settings) {
        this.loader = loader;
        this.settings = settings;
        this.map = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return settings.maxEntries > 0 && size() > settings.maxEntries;
            }
        };
    }

    public V get(K key) {
        long now = System.currentTimeMillis();
        long gen;
        synchronized (this) {
            gen = generation;
            Entry<V> e = map.get(key);
            if (e != null && !expired(e, now)) {
                e.accessed = now;
                return e.value;
            }
            map.remove(key);
        }
        V value;
        try {
            value = loader.load(key);
        } catch (RuntimeException ex) {
            throw new CacheException(ex);
        }
        if (value != null) {
            synchronized (this) {
                if (gen == generation) {
                    map.put(key, new Entry<>(value, now));
                }
            }
        }
        return value;
    }

    public synchronized void remove(K key) {
        generation++;
        map.remove(key);
    }

    public synchronized void removeAll() {
        generation++;
        map.clear();
    }

    private boolean expired(Entry<V> e, long now) {
        return (settings.expireAfterWriteMillis > 0 && now - e.written >= settings.expireAfterWriteMillis)
                || (settings.expireAfterAccessMillis > 0 && now - e.accessed >= settings.expireAfterAccessMillis);
    }
}
