/*
 * Publishes application events off the calling thread: each publishEvent overload hands the event
 * to Spring's ApplicationEventPublisher inside a task on the injected fork-join executor and
 * returns at once, with no result for the caller. supplierWrapper frames every task with Jira's
 * thread-local setup and teardown and a history-revision thread-local context, so the task runs
 * with both in place on a pooled thread.
 */
package com.lantetia.apps.server.service.event.impl;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class EventPublisherServiceImpl implements EventPublisherService {
    /**
     * The slf4j logger records failures; the log4j logger is the one passed to postCall.
     */
    private org.slf4j.Logger logger = LoggerFactory.getLogger(EventPublisherServiceImpl.class);
    private Logger log = Logger.getLogger(EventPublisherServiceImpl.class);
    private final ApplicationEventPublisher eventPublisher;
    private final Executor executor;

    private final JiraThreadLocalUtil jiraThreadLocalUtil;

    @Inject
    public EventPublisherServiceImpl(ApplicationEventPublisher eventPublisher,
                                     @Qualifier("forkJoinExecutor") Executor executor,
                                     @ComponentImport JiraThreadLocalUtil jiraThreadLocalUtil) {
        this.eventPublisher = eventPublisher;
        this.executor = executor;
        this.jiraThreadLocalUtil = jiraThreadLocalUtil;
    }

    @Override
    public void publishEvent(ApplicationEvent event) {
        CompletableFuture.supplyAsync(supplierWrapper(() -> {
            this.eventPublisher.publishEvent(event);
            return null;
        }), executor).exceptionally(ex -> {
            logger.error("Error while publishing an event : ", ex);
            return null;
        });
    }

    /**
     * Same as the ApplicationEvent overload but accepts any payload object.
     */
    public void publishEvent(Object event) {
        CompletableFuture.supplyAsync(supplierWrapper(() -> {
            this.eventPublisher.publishEvent(event);
            return null;
        }), executor).exceptionally(ex -> {
            logger.error("Error while publishing an event : ", ex);
            return null;
        });
    }

    private <U> Supplier<U> supplierWrapper(Supplier<U> supplier) {
        return () -> {
            jiraThreadLocalUtil.preCall();
            HistoryRevisionContext.setHistoryRevThreadLocalContext();
            try {
                // Exceptions from listeners are logged in the catch below and the task then
                // completes normally with null.
                return supplier.get();
            } catch (Exception e) {
                logger.error("Exception in supplierWrapper", e);
            } finally {
                // Cleanup runs in reverse order of setup, so the history context is removed before
                // Jira's thread-locals are released, and the pooled thread carries no state into
                // its next task.
                HistoryRevisionContext.removeHistoryRevThreadLocalContext();
                jiraThreadLocalUtil.postCall(log);
            }
            return null;
        };
    }
}
