/*
 * Carries one custom field value as a plain object that satisfies the OkrCustomField interface,
 * with audit fields from AuditableVo. The field definition is turned into a CustomFieldVo on the
 * way in. JSON user values are read as UserVo. The objective and key result are kept as given. The
 * value columns and owner references are plain assignments with no cross-checks between them.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * Value-object form of OkrCustomField: the value one objective or key result holds for one custom
 * field. Only the value column matching the field's type is set.
 */
public class OkrCustomFieldVo extends AuditableVo implements OkrCustomField {
	private static final long serialVersionUID = 1L;

	private Long id;

	private CustomFieldVo customField;

	/**
	 * Owner of the value. It is held as given, like keyResult, so either may be an entity, a VO or
	 * null.
	 */
	private Objective objective;

	private KeyResult keyResult;

	/**
	 * Date slot, with displayDatetimeValue set separately as text. Nothing derives one from the
	 * other.
	 */
	private Date datetimeValue;

	private Long longValue;

	private String stringValue;

	private Double doubleValue;

	private Long companyId;

	private Boolean isDeleted;

	private String displayDatetimeValue;

	private User userValue;

	public OkrCustomFieldVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public CustomFieldVo getCustomField() {
		return customField;
	}

	@Override
	public void setCustomField(CustomField customField) {
		// Through CustomFieldVo.populate, a CustomFieldVo is kept as the same object, null stays
		// null, and any other CustomField is copied. This lets getCustomField declare the VO type.
		this.customField = CustomFieldVo.populate(customField);
	}

	@Override
	public Objective getObjective() {
		return objective;
	}

	@Override
	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	@Override
	public KeyResult getKeyResult() {
		return keyResult;
	}

	@Override
	public void setKeyResult(KeyResult keyResult) {
		this.keyResult = keyResult;
	}

	@Override
	public Date getDatetimeValue() {
		return datetimeValue;
	}

	@Override
	public void setDatetimeValue(Date datetimeValue) {
		this.datetimeValue = datetimeValue;
	}

	@Override
	public Long getLongValue() {
		return longValue;
	}

	@Override
	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	@Override
	public String getStringValue() {
		return stringValue;
	}

	@Override
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public Double getDoubleValue() {
		return doubleValue;
	}

	@Override
	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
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
	public Boolean getIsDeleted() {
		return isDeleted;
	}

	@Override
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	@Override
	public String getDisplayDatetimeValue() {
		return displayDatetimeValue;
	}

	@Override
	public void setDisplayDatetimeValue(String displayDatetimeValue) {
		this.displayDatetimeValue = displayDatetimeValue;
	}

	@Override
	public User getUserValue() {
		return userValue;
	}

	/**
	 * User is an interface, so Jackson is told to build a UserVo when reading userValue from JSON.
	 * Java callers can still pass any User implementation here.
	 */
	@Override
	@JsonDeserialize(as = UserVo.class)
	public void setUserValue(User userValue) {
		this.userValue = userValue;
	}
}
