// Stand-in for the host's mail server list: one default outgoing server, the folder writer.
package com.atlassian.mail.server;

public class MailServerManager {

    private final SMTPMailServer defaultServer = new SMTPMailServer();

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultServer;
    }
}
