/*
 * Implements UserProfileAttributeHistory as a detached value object. The setters that take entity
 * types (User, HistoryRevision, ProfileAttribute) store the result of the matching Vo populate
 * method, so the getters return Vo types rather than the objects passed in. The static populate
 * builds a new instance from any UserProfileAttributeHistory by copying field by field.
 * getDisplayDate works out a date string on demand when none has been set.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;

import java.util.Date;

public class UserProfileAttributeHistoryVo implements UserProfileAttributeHistory {

	private Long id;
	private UserVo user;
	private HistoryRevisionVo historyRevision;
	private ProfileAttributeVo profileAttribute;
	private String fieldName;
	private String oldValue;
	private String newValue;
	private UserVo createdBy;
	private Date created;
	private String displayDate;
	private Long companyId;
	/**
	 * A primitive, so it is false unless set, even when populate receives null.
	 */
	private boolean isSave;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String getOldValue() {
		return oldValue;
	}

	@Override
	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	@Override
	public String getNewValue() {
		return newValue;
	}

	@Override
	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	@Override
	public UserVo getCreatedBy() {
		return createdBy;
	}

	/**
	 * Stores whatever UserVo.populate returns for the given user, so getCreatedBy returns that
	 * UserVo and not the argument.
	 */
	@Override
	public void setCreatedBy(User createdByUser) {
		this.createdBy = UserVo.populate(createdByUser);
	}

	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public void setCreated(Date createdDate) {
		this.created = createdDate;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		this.user = UserVo.populate(user);
	}

	@Override
	public HistoryRevisionVo getHistoryRevision() {
		return historyRevision;
	}

	@Override
	public void setHistoryRevision(HistoryRevision historyRevision) {
		this.historyRevision = HistoryRevisionVo.populate(historyRevision);
	}

	@Override
	public ProfileAttributeVo getProfileAttribute() {
		return profileAttribute;
	}

	@Override
	public void setProfileAttribute(ProfileAttribute profileAttribute) {
		this.profileAttribute = ProfileAttributeVo.populate(profileAttribute);
	}

	/**
	 * An explicitly set displayDate wins. Otherwise, if a revision is present, the revision's
	 * creation date is formatted with DateFormatter.formatCompleteDate. With neither, the result
	 * is null. Nothing is cached, so each call formats again.
	 */
	@Override
	public String getDisplayDate() {
		return displayDate != null ? displayDate : (getHistoryRevision() != null ? DateFormatter.formatCompleteDate(getHistoryRevision().getCreated()) : null);
	}

	@Override
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public boolean getIsSave() {
		return isSave;
	}

	@Override
	public void setIsSave(boolean isSave) {
		this.isSave = isSave;
	}

	/**
	 * Always returns a new instance, never null. When history is null, every field stays null and
	 * isSave stays false.
	 */
	public static UserProfileAttributeHistory populate(UserProfileAttributeHistory history) {
		UserProfileAttributeHistory historyVo = new UserProfileAttributeHistoryVo();
		if (history != null) {
			historyVo.setCompanyId(history.getCompanyId());
            historyVo.setId(history.getId());
			historyVo.setFieldName(history.getFieldName());
			ProfileAttribute profileAttribute = history.getProfileAttribute();
			// A null attribute yields a null profile attribute. Otherwise the company id is taken
			// from the history record, not from the attribute. Type, visibility, editability and
			// sequence number are narrowed with intValue, and the arguments passed as null are not
			// carried over.
			ProfileAttribute profileAttributeVo = profileAttribute != null ? new ProfileAttributeVo(profileAttribute.getId(), history.getCompanyId(),
					profileAttribute.getName(), profileAttribute.getDescription(), profileAttribute.getType().intValue(),null, null,
					profileAttribute.getActive(), profileAttribute.getVisibleTo().intValue(), profileAttribute.getEditableTo().intValue(),
					profileAttribute.getSequenceNumber().intValue(), profileAttribute.getDeleted(), null, profileAttribute.getIsEdit(), null) : null;
			historyVo.setProfileAttribute(profileAttributeVo);
			historyVo.setOldValue(history.getOldValue());
			historyVo.setNewValue(history.getNewValue());
			historyVo.setHistoryRevision(HistoryRevisionVo.populate(history.getHistoryRevision()));
			historyVo.setDisplayDate(history.getDisplayDate());
			historyVo.setCreatedBy(history.getCreatedBy());
			historyVo.setCreated(history.getCreated());
			historyVo.setIsSave(history.getIsSave());
			// setUser converts its argument again through UserVo.populate before storing it.
			historyVo.setUser(UserVo.populate(history.getUser()));
		}
		return historyVo;
	}

}
