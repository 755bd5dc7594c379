/*
 * Bean named forkJoinExecutor that hands each task to one shared static ForkJoinPool of
 * parallelism 10 in async (FIFO) mode, with no uncaught-exception handler.
 */
package com.lantetia.apps.server.service.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.springframework.stereotype.Component;

@Component("forkJoinExecutor")
public class ExecutorDecorator implements Executor {

    private static final Executor EXECUTOR = new ForkJoinPool(10,
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, Boolean.TRUE);

    @Override
    public void execute(Runnable command) {
        EXECUTOR.execute(command);
    }

}
