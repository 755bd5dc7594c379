/*
 * Builds an HTML email from an EmailMessage and hands it to Jira's mail queue rather than sending
 * it inline. Recipient lists are flattened into comma-separated strings, and the default SMTP
 * server supplies the sender address. An optional file is wrapped as the single part of a mixed
 * multipart. Nothing is queued when no default SMTP server exists or when every recipient field is
 * blank, and errors while building or queueing are logged, not thrown.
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

	
    public void send(final EmailMessage emailMessage) {    	
    	// A null server means no outgoing mail is configured, and the method then returns without
    	// logging anything.
    	SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (mailServer != null) {                         	
        	// Each field defaults to an empty string so that a null list counts as blank in the
        	// check below; for example, To ["a@x","b@x"] becomes "a@x,b@x".
        	String to = "";
        	if(emailMessage.getTo() != null) {
        		to = String.join(",", emailMessage.getTo());
        	}        	
        	String cc = "";
        	if(emailMessage.getCc() != null) {
        		cc = String.join(",", emailMessage.getCc());
        	}        	
        	String bcc = "";
        	if(emailMessage.getBcc() != null) {
        		bcc = String.join(",", emailMessage.getBcc());
        	}
            // Only one of the three fields needs text, so a message with only Bcc recipients is
            // still queued.
            if(StringUtils.isNotBlank(to) || StringUtils.isNotBlank(cc) || StringUtils.isNotBlank(bcc)) {
            	try {
             	    Email email = new com.atlassian.jira.mail.Email(to, cc, bcc);
             	   email.setFrom(mailServer.getDefaultFrom());
                 	email.setSubject(emailMessage.getSubject());
                 	email.setMimeType("text/html");
                 	email.setBody(emailMessage.getBody());
                 	if(emailMessage.getAttchment() != null) {
	                 	// The attachment is the only part added to this multipart, while the HTML
	                 	// body is set separately through setBody.
	                 	Multipart multipart = new MimeMultipart("mixed");
	                 	BodyPart attachBody = new MimeBodyPart();
	                     DataSource source = new FileDataSource(emailMessage.getAttchment());
	                     attachBody.setDataHandler(new DataHandler(source));
	                     // The recipient sees the file under its name on disk.
	                     attachBody.setFileName(emailMessage.getAttchment().getName());
	                     multipart.addBodyPart(attachBody);
	                     email.setMultipart(multipart);
                 	}
                 	final SingleMailQueueItem item = new SingleMailQueueItem(email);
                    // addItem only enqueues the email, so SMTP delivery and its errors happen
                    // later, outside this try.
                    ComponentAccessor.getMailQueue().addItem(item);
			        
            	} catch (MessagingException e) {
                    logger.error("MessagingException in EmailServiceImpl send method",e);
                } catch (Exception e) {
                    logger.error("Exception in EmailServiceImpl send method",e);
                }
            }        
        }
        
    }		
    
	
}
