/*
 * Carries an issue's id, self URI, key and a map of named fields. Values are set only through the
 * four-argument constructor, because there are no setters. The no-argument constructor leaves
 * every field null.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.net.URI;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class IssueBean {

	@XmlElement
	private String id;

	@XmlElement
	private URI self;

	@XmlElement
	private String key;

	/**
	 * Values are arbitrary objects. IssueBeanBuilder stores a summary string and issue type and
	 * status beans here.
	 */
	@XmlElement
	private Map<String, Object> fields;

	public IssueBean() {
	}

	public IssueBean(String id, URI self, String key, Map<String, Object> fields) {
		this.id = id;
		this.self = self;
		this.key = key;
		this.fields = fields;
	}

	public String getId() {
		return id;
	}

	public URI getSelf() {
		return self;
	}

	public String getKey() {
		return key;
	}

	public Map<String, Object> getFields() {
		return fields;
	}
}
