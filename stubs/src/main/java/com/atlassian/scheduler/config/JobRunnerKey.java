// Stand-in for the scheduler's runner key: a string value.
package com.atlassian.scheduler.config;

import java.io.Serializable;

public record JobRunnerKey(String key) implements Serializable {

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
