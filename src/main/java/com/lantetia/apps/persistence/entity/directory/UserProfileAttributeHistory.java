/*
 * Describes one audit record of a profile attribute change. It links the changed attribute, the
 * user it belongs to, the author and creation time, and the history revision it is part of. A
 * display date and a save flag are also carried.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Date;

/**
 * One change of a user's profile attribute value: old and new value as text, who made it and in
 * which history revision.
 */
@JsonDeserialize(as = UserProfileAttributeHistoryVo.class)
public interface UserProfileAttributeHistory extends Serializable {

	public final static String ENTITY_NAME = "up_user_attr_history";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getFieldName();
	public void setFieldName(String fieldName);

	public String getOldValue();
	public void setOldValue(String oldValue);

	public String getNewValue();
	public void setNewValue(String newValue);

	public User getCreatedBy();
	public void setCreatedBy(User createdBy);

	public Date getCreated();
	public void setCreated(Date created);

	/**
	 * getUser is the user whose attribute value changed, as distinct from getCreatedBy, who made
	 * the change.
	 */
	public User getUser();
	public void setUser(User user);

	/**
	 * The revision link lets this change be read together with the other history entries of the
	 * same revision.
	 */
	public HistoryRevision getHistoryRevision();
	public void setHistoryRevision(HistoryRevision historyRevision);

	public ProfileAttribute getProfileAttribute();
	public void setProfileAttribute(ProfileAttribute profileAttribute);

	public String getDisplayDate();
	public void setDisplayDate(String displayDate);

	public boolean getIsSave();
	public void setIsSave(boolean isSave);
}
