package com.lantetia.apps.vo.feedback;

/**
 * The item a feedback or request is about (an issue, objective or key result): its type, id, key,
 * title, link and the i18n text naming its type. The add* methods set a field and return this.
 */
public class ResourceDetails {

	private String type;
	/**
	 * id is a String here, not a Long.
	 */
	private String id;
	private String key;
	private String title;
	private String selfUrl;
	private String resourceTypeBody;

	/**
	 * The add* methods return this so calls can be chained. The get/set pairs keep plain bean
	 * access.
	 */
	public ResourceDetails addType(String type) {
		this.type = type;
		return this;
	}

	public ResourceDetails addId(String id) {
		this.id = id;
		return this;
	}

	public ResourceDetails addKey(String key) {
		this.key = key;
		return this;
	}

	public ResourceDetails addTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Writes selfUrl, the same field setSelfUrl writes.
	 */
	public ResourceDetails addUrl(String selfUrl) {
		this.selfUrl = selfUrl;
		return this;
	}

	public ResourceDetails addResourceTypeBody(String resourceTypeBody) {
		this.resourceTypeBody = resourceTypeBody;
		return this;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSelfUrl() {
		return selfUrl;
	}

	public void setSelfUrl(String selfUrl) {
		this.selfUrl = selfUrl;
	}

	public String getResourceTypeBody() {
		return resourceTypeBody;
	}

	public void setResourceTypeBody(String resourceTypeBody) {
		this.resourceTypeBody = resourceTypeBody;
	}
}
