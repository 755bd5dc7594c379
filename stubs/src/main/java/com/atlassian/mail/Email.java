// Stand-in for the host's outgoing mail: recipients, sender, subject, body and attachments; writes itself as a text file.
package com.atlassian.mail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;

public class Email {

    private final String to;
    private final String cc;
    private final String bcc;
    private String from;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private Multipart multipart;

    public Email(String to, String cc, String bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }

    /** Writes headers and body to {@code file}; each attachment goes beside it as {@code <file>-<name>}. */
    public void writeTo(Path file) throws IOException, MessagingException {
        StringBuilder sb = new StringBuilder()
                .append("From: ").append(nz(from)).append('\n')
                .append("To: ").append(nz(to)).append('\n')
                .append("Cc: ").append(nz(cc)).append('\n')
                .append("Bcc: ").append(nz(bcc)).append('\n')
                .append("Subject: ").append(nz(subject)).append('\n')
                .append("Content-Type: ").append(mimeType).append("; charset=UTF-8\n");
        for (int i = 0; multipart != null && i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            // Parts without a file name are left out of the written file, although a real send
            // would carry them in the message.
            if (part.getFileName() != null) {
                sb.append("Attachment: ").append(part.getFileName()).append('\n');
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, file.resolveSibling(file.getFileName() + "-" + part.getFileName()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        sb.append('\n').append(nz(body)).append('\n');
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
