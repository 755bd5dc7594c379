// Stand-in for the host's mail queue: sends each added item at once; a failure is logged, as a queue would.
package com.atlassian.mail.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MailQueue {

    private static final Logger logger = LoggerFactory.getLogger(MailQueue.class);

    public void addItem(SingleMailQueueItem item) {
        try {
            item.send();
        } catch (Exception e) {
            logger.error("Sending mail failed", e);
        }
    }
}
