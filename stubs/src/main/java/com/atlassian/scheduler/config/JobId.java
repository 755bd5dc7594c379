// Stand-in for the scheduler's job id: a string value.
package com.atlassian.scheduler.config;

import java.io.Serializable;

public record JobId(String id) implements Serializable {

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
