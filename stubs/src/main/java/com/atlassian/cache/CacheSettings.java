// Stand-in for the host's cache settings: expiry after write/access and a size bound (0 = none).
package com.atlassian.cache;

public final class CacheSettings {

    final long expireAfterWriteMillis;
    final long expireAfterAccessMillis;
    final int maxEntries;

    CacheSettings(long expireAfterWriteMillis, long expireAfterAccessMillis, int maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }
}
