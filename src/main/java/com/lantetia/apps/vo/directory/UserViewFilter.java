package com.lantetia.apps.vo.directory;

import java.io.Serializable;

/**
 * A filter picked on a user segment; only filters with a value are kept.
 */
public class UserViewFilter implements Serializable {

	private static final long serialVersionUID = 590091317013585939L;

	private Long id;
	private String name;
	/**
	 * Untyped. Readers must check the runtime type before using the value.
	 */
	private Object value;

	public UserViewFilter() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
