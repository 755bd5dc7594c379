/*
 * Wraps a list of CommentBean with two date pattern strings under the root element "commentBase",
 * so the formats travel in the same response as the comments.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commentBase")
public class CommentBaseBean {

	/**
	 * CommentBeanBuilder fills this from Jira's complete date-time look-and-feel property and
	 * dateFormat from its day-month-year property; both stay null if the bean is built by hand.
	 */
	@XmlElement
	private String dateTimeFormat;
	
	@XmlElement
	private String dateFormat;
	
	@XmlElement
	private List<CommentBean> comments;

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public List<CommentBean> getComments() {
		return comments;
	}

	public void setComments(List<CommentBean> comments) {
		this.comments = comments;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
