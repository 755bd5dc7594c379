/*
 * Mutable holder for one user's value of one profile attribute. It carries the owning user, the
 * attribute, a company id and AuditableVo's audit data, plus separate slots for string, integer,
 * date-time, double and long values. The class sets and reads each slot on its own, so which slot
 * holds the value is decided by callers. It implements UserProfileAttribute, so it can be passed
 * wherever that interface is expected.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;

/**
 * A user's value for one profile attribute, held in the column that fits the attribute's type.
 */
public class UserProfileAttributeVo extends AuditableVo implements UserProfileAttribute {

	private static final long serialVersionUID = 6313884165095553201L;

	private Long id;
	/**
	 * The full constructor does not take this field, so a VO built that way has a null company
	 * until setCompanyId is called.
	 */
	private Long companyId;
	private User user;
	private ProfileAttribute profileAttribute;
	/**
	 * These five value slots are independent; setting one does not clear the others.
	 */
	private String stringValue;
	private Integer integerValue;
	/**
	 * getDatetimeValue returns this same Date instance, so a caller that mutates it also changes
	 * the value held here.
	 */
	private Date datetimeValue;
	private Double doubleValue;
	private Long longValue;

	public UserProfileAttributeVo() {
		super();
	}

	/**
	 * Leaves companyId null and the audit fields as AuditableVo's no-argument constructor leaves
	 * them.
	 */
	public UserProfileAttributeVo(Long id, User user, ProfileAttribute profileAttribute, String stringValue,
			Integer integerValue, Date datetimeValue, Double doubleValue, Long longValue) {
		super();
		this.id = id;
		this.user = user;
		this.profileAttribute = profileAttribute;
		this.stringValue = stringValue;
		this.integerValue = integerValue;
		this.datetimeValue = datetimeValue;
		this.doubleValue = doubleValue;
		this.longValue = longValue;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ProfileAttribute getProfileAttribute() {
		return profileAttribute;
	}

	public void setProfileAttribute(ProfileAttribute profileAttribute) {
		this.profileAttribute = profileAttribute;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Integer getIntegerValue() {
		return integerValue;
	}

	public void setIntegerValue(Integer integerValue) {
		this.integerValue = integerValue;
	}

	public Date getDatetimeValue() {
		return datetimeValue;
	}

	public void setDatetimeValue(Date datetimeValue) {
		this.datetimeValue = datetimeValue;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

}
