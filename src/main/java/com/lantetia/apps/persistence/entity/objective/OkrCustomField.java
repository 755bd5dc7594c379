package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.objective.OkrCustomFieldVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * Jackson reads custom field values as OkrCustomFieldVo when deserializing.
 */
@JsonDeserialize(as=OkrCustomFieldVo.class)
public interface OkrCustomField extends Auditable{

	public static final String ENTITY_NAME = "up_obj_okr_cust_fld";
	public static final String OKR_CUST_ID = "id";
	public static final String CUSTOM_FIELD_ID = "custom_field_id";
	/**
	 * A value row points to an objective or a key result through one of these two columns.
	 */
	public static final String OBJ_ID = "objective_id";
	public static final String KR_ID = "key_result_id";
	/**
	 * Typed value columns: which of datetime, long, string or double is used depends on the custom
	 * field.
	 */
	public static final String DATETIME_VALUE = "datetime_value";
	public static final String LONG_VALUE = "long_value";
	public static final String STRING_VALUE = "string_value";
	public static final String DOUBLE_VALUE = "double_value";
	public static final String COMPANY_ID = "company_id";
	public static final String IS_DELETED = "is_deleted";

	public Long getId();
	public void setId(Long id);
	public CustomField getCustomField();
	public void setCustomField(CustomField customField);
	public Objective getObjective();
	public void setObjective(Objective objective);
	public KeyResult getKeyResult();
	public void setKeyResult(KeyResult keyResult);
	public Date getDatetimeValue();
	public void setDatetimeValue(Date datetimeValue);
	public Long getLongValue();
	public void setLongValue(Long longValue);
	public String getStringValue();
	public void setStringValue(String stringValue);
	public Double getDoubleValue();
	public void setDoubleValue(Double doubleValue);
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public Boolean getIsDeleted();
	public void setIsDeleted(Boolean isDeleted);
	public String getDisplayDatetimeValue();
	public void setDisplayDatetimeValue(String displayDatetimeValue);

	/**
	 * User values have no column of their own among the constants; the accessor carries the User
	 * object itself.
	 */
	public User getUserValue();
	public void setUserValue(User userValue);

}
