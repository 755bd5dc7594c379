// Stand-in for the host's queued mail: one Email sent through the default mail server.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;

import java.io.IOException;

import javax.mail.MessagingException;

public class SingleMailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws IOException, MessagingException {
        MailFactory.getServerManager().getDefaultSMTPMailServer().send(email);
    }
}
