/*
 * Abstract base for Spring events that can describe themselves as a Slack message. Each subclass
 * supplies the message through buildSlackMessage.
 */
package com.lantetia.apps.event;

import com.lantetia.apps.vo.slack.SlackMessage;

import org.springframework.context.ApplicationEvent;

public abstract class SlackMessageEvent extends ApplicationEvent {

    private static final long serialVersionUID = -7177615592756350012L;

    /**
     * Protected, so only subclasses and classes in this package can call it.
     */
    protected abstract SlackMessage buildSlackMessage();

    public SlackMessageEvent(Object source) {
        super(source);
    }
}
