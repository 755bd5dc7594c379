/*
 * Plain holder for one Jira custom field. It can be built empty and filled field by field through
 * its setters, or filled in one step by the four-argument constructor. It has no logic beyond its
 * fields.
 */
package com.lantetia.apps.vo.jira;

/**
 * Jira custom field as offered in pickers: its string id, name, numeric id and type name.
 */
public class JiraCustomField {

	private String id;
	private String name;
	/**
	 * Numeric form of the id, kept next to the string id. Nothing here keeps the two in step, so
	 * setting one does not change the other.
	 */
	private Long idAsLong;
	private String type;

	public JiraCustomField() {
		super();
	}

	public JiraCustomField(String id, String name, Long idAsLong, String type) {
		super();
		this.id = id;
		this.name = name;
		this.idAsLong = idAsLong;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getIdAsLong() {
		return idAsLong;
	}

	public void setIdAsLong(Long idAsLong) {
		this.idAsLong = idAsLong;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
