// Stand-in for the host's cache settings builder; remote/replication mean nothing in one process.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private long expireAfterWrite;
    private long expireAfterAccess;
    private int maxEntries;

    /**
     * Ignored here, as is replicateViaInvalidation(); the host uses both to make the cache
     * cluster-wide.
     */
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWrite, expireAfterAccess, maxEntries);
    }
}
