/*
 * Plain holder for a resolution. It is either built empty and filled through its setters, or built
 * at once by the two-argument constructor. It holds no logic beyond its two fields.
 */
package com.lantetia.apps.vo.jira;

/**
 * Issue resolution: its id and name.
 */
public class Resolution {

	private String id;
	private String name;

	public Resolution() {
		super();
	}

	public Resolution(String id, String name) {
		super();
		this.id = id;
		this.name = name;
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
}
