// Stand-in for the host's cache failure: a loader that threw.
package com.atlassian.cache;

public class CacheException extends RuntimeException {

    public CacheException(Throwable cause) {
        super(cause);
    }
}
