package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * A user's value of a profile attribute (table up_user_attr). The value sits in the column of its
 * type: text, integer (a selected option id), date, number, or long (a picked user id).
 */
@JsonDeserialize(as = UserProfileAttributeVo.class)
public interface UserProfileAttribute extends Auditable {

	public final static String ENTITY_NAME = "up_user_attr";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public User getUser();
	public void setUser(User user);

	/**
	 * The attribute's type decides which one of the five value columns below holds the value.
	 */
	public ProfileAttribute getProfileAttribute();
	public void setProfileAttribute(ProfileAttribute profileAttribute);

	public String getStringValue();
	public void setStringValue(String stringValue);

	/**
	 * For a select type this holds the chosen option id, not the option text.
	 */
	public Integer getIntegerValue();
	public void setIntegerValue(Integer integerValue);

	public Date getDatetimeValue();
	public void setDatetimeValue(Date datetimeValue);

	public Double getDoubleValue();
	public void setDoubleValue(Double doubleValue);

	/**
	 * Holds the id of a picked user, not a User reference.
	 */
	public Long getLongValue();
	public void setLongValue(Long longValue);
}
