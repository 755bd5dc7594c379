// Stand-in for the host's mail entry point: hands out the mail server manager.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {

    private static final MailServerManager SERVER_MANAGER = new MailServerManager();

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return SERVER_MANAGER;
    }
}
