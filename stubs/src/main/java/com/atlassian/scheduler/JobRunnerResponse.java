// Stand-in for the scheduler's run result: success or failure with a message.
package com.atlassian.scheduler;

public record JobRunnerResponse(boolean failed, String message) {

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(false, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(true, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(true, String.valueOf(cause));
    }
}
