/*
 * Builds an HTML email from an EmailMessage and places it on the Jira mail queue instead of
 * sending it directly. send reads the default SMTP server first. If there is none, or every
 * recipient field is blank, it returns without queueing anything. An optional file attachment goes
 * into a mixed multipart set on the email. Any exception while building or queueing is logged and
 * not passed to the caller.
 */
package com.lantetia.apps.server.service.notification;

import com.lantetia.apps.service.notification.EmailService;
import com.lantetia.apps.vo.notification.EmailMessage;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EmailServiceImpl implements EmailService {
	private static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

	@Override
	public void send(EmailMessage emailMessage) {
		SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
		if (mailServer != null) {
			String to = emailMessage.getTo() != null ? String.join(",", emailMessage.getTo()) : "";
			String cc = emailMessage.getCc() != null ? String.join(",", emailMessage.getCc()) : "";
			String bcc = emailMessage.getBcc() != null ? String.join(",", emailMessage.getBcc()) : "";
			if (StringUtils.isNotBlank(to) || StringUtils.isNotBlank(cc) || StringUtils.isNotBlank(bcc)) {
				try {
					Email email = new com.atlassian.jira.mail.Email(to, cc, bcc);

					// The sender always comes from the SMTP server's default from address, not
					// from the message.
					email.setFrom (mailServer.getDefaultFrom());
					email.setSubject(emailMessage.getSubject());
					email.setMimeType("text/html");
					email.setBody(emailMessage.getBody());
					// Add attachment
					if(emailMessage.getAttchment() != null)
					{
						Multipart multipart = new MimeMultipart("mixed");
						BodyPart attachBody = new MimeBodyPart();
						// The attachment file is read through a FileDataSource, and its file name
						// becomes the name of the attached part.
						DataSource source = new FileDataSource(emailMessage.getAttchment());
						attachBody.setDataHandler(new DataHandler(source));
						attachBody.setFileName(emailMessage.getAttchment().getName());
						multipart.addBodyPart(attachBody);
						email.setMultipart(multipart);
					}
					
					SingleMailQueueItem item = new SingleMailQueueItem(email);
					ComponentAccessor.getMailQueue().addItem(item);
				} catch (MessagingException e) {
					logger.error("MessagingException in EmailServiceImpl send method",e);
				} catch(Exception e) {
					logger.error("Exception in EmailServiceImpl send method",e);
				}
			}
		}
	}

}
