package com.lantetia.apps.util;

import com.lantetia.apps.util.history.HistoryRevisionContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchUtils {

    private static final Logger logger = LoggerFactory.getLogger(AsynchUtils.class);

    private AsynchUtils() {
    }

    /**
     * Runs the given action asynchronously using provided executor.
     *
     * @param runnable the action to run
     * @param executor the executor to be used
     */
    public static CompletableFuture<Void> runAsync(final Runnable runnable, final Executor executor) {
        // Exceptions from the runnable are logged and swallowed, so the returned future completes
        // normally even when the action failed. The finally block clears the thread-local context,
        // so a pooled thread does not carry it into its next task.
        return CompletableFuture.runAsync(() -> {
            try {
                HistoryRevisionContext.setHistoryRevThreadLocalContext();
                runnable.run();
            } catch (Exception e) {
                logger.error("Exception in AsynchUtils runAsync", e);
            } finally {
                HistoryRevisionContext.removeHistoryRevThreadLocalContext();
            }
        }, executor);
    }

}
