package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;

import java.io.Serializable;
import java.util.List;

/**
 * A column shown for a user in the directory: a default attribute (type 0) or a profile attribute,
 * with its value for that user, or the users it points to for user pickers and mapped-by
 * attributes.
 */
public class SelectedAttributesVo implements Serializable {

	private static final long serialVersionUID = 5576155096285290986L;

	private Long id;
	private String name;
	private Integer type;
	/**
	 * Starts as FALSE, but the setter and the copy constructor can still make it null.
	 */
	private Boolean isMappedBy = Boolean.FALSE;
	private String value;
	/**
	 * The list is kept as passed, not copied.
	 */
	private List<User> users;

	public SelectedAttributesVo() {
		super();
	}

	/**
	 * The column of a default attribute (type 0).
	 */
	public SelectedAttributesVo(UserDefaultAttributeEnum attribute) {
		super();
		// A null attribute throws NullPointerException here.
		this.id = attribute.getAttribute().longValue();
		this.name = attribute.getUiLabel();
		this.type = 0;
	}

	/**
	 * A copy of the given column, without its value and users.
	 */
	public SelectedAttributesVo(SelectedAttributesVo other) {
		super();
		// other must not be null. The copy starts with value and users null, ready to be filled
		// for another user.
		this.id = other.getId();
		this.name = other.getName();
		this.type = other.getType();
		this.isMappedBy = other.getIsMappedBy();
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Boolean getIsMappedBy() {
		return isMappedBy;
	}

	public void setIsMappedBy(Boolean isMappedBy) {
		this.isMappedBy = isMappedBy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

}
