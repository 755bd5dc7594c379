// Stand-in for the host's e-mail: the mail stand-in's e-mail with to, cc and bcc.
package com.atlassian.jira.mail;

public class Email extends com.atlassian.mail.Email {
	public Email(String to, String cc, String bcc) {
		super(to, cc, bcc);
	}
}
