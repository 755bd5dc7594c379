/*
 * Describes a mail through getters only. The constructor is private, so the nested builder is the
 * only way to fill it, and the builder writes straight into the fields. Address lists start null
 * and are created on the first to, cc or bcc call.
 */
package com.lantetia.apps.vo.notification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail to send: recipients (to, cc, bcc), sender, subject, HTML body and an optional file
 * attachment. Built through init() ... build().
 */
public class EmailMessage {

	private List<String> to;
	private List<String> cc;
	private List<String> bcc;
	private String from;
	private String subject;
	private String body;
	private File attchment;

	private EmailMessage() {
	}

	public static EmailMessageBuilder init() {
		return new EmailMessageBuilder();
	}

	public List<String> getTo() {
		return to;
	}

	public List<String> getCc() {
		return cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public File getAttchment() {
		return attchment;
	}

	/**
	 * Builder; each to/cc/bcc call adds one address, a null address is skipped.
	 */
	public static class EmailMessageBuilder {

		/**
		 * The one message that every builder call writes into.
		 */
		private final EmailMessage message = new EmailMessage();

		private EmailMessageBuilder() {
		}

		/**
		 * Creates the list on first use, then appends to it. The list is created even when the
		 * address is null, so to(null) on a fresh builder leaves to as an empty list rather than
		 * null. Duplicate addresses are kept.
		 */
		private static List<String> add(List<String> list, String address) {
			List<String> result = list == null ? new ArrayList<>() : list;
			if (address != null) {
				result.add(address);
			}
			return result;
		}

		public EmailMessageBuilder to(String address) {
			message.to = add(message.to, address);
			return this;
		}

		public EmailMessageBuilder cc(String address) {
			message.cc = add(message.cc, address);
			return this;
		}

		public EmailMessageBuilder bcc(String address) {
			message.bcc = add(message.bcc, address);
			return this;
		}

		public EmailMessageBuilder from(String from) {
			message.from = from;
			return this;
		}

		public EmailMessageBuilder subject(String subject) {
			message.subject = subject;
			return this;
		}

		public EmailMessageBuilder body(String body) {
			message.body = body;
			return this;
		}

		public EmailMessageBuilder attachment(File attachment) {
			message.attchment = attachment;
			return this;
		}

		/**
		 * Returns the builder's single message, not a copy. Builder calls made after build() still
		 * change the returned object, and calling build() twice returns the same message.
		 */
		public EmailMessage build() {
			return message;
		}
	}
}
