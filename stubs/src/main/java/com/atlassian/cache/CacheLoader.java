// Stand-in for the host's cache loader: computes the value of a missing key.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
