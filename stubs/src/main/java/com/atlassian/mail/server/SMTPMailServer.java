// Stand-in for the host's outgoing mail server: writes each mail to a file in the folder named by system property mail.dir (default target/mail).
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;

public class SMTPMailServer {

    private static final AtomicLong COUNT = new AtomicLong();

    /**
     * The sender comes from system property mail.from, not from the server's settings as in the
     * host.
     */
    public String getDefaultFrom() {
        return System.getProperty("mail.from", "noreply@localhost");
    }

    /** Returns the file written. */
    public Path send(Email email) throws IOException, MessagingException {
        Path dir = Files.createDirectories(Paths.get(System.getProperty("mail.dir", "target/mail")));
        Path file = dir.resolve("mail-" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".txt");
        email.writeTo(file);
        return file;
    }
}
