package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;

/**
 * Jackson reads cycles as ObjectiveCycleVo; properties missing from that class are not filled in
 * from JSON.
 */
@JsonDeserialize(as=ObjectiveCycleVo.class)
public interface ObjectiveCycle extends Auditable {
	public static final String ENTITY_NAME = "up_obj_cycles";
	public static final String TITLE = "title";
	public static final String STATUS = "status";
	public static final String IS_DELETED = "is_deleted";
	public static final String COMPANY_ID = "company_id";
	public static final String ID = "id";
	public static final String DURATION = "duration";
	public static final String GRADING_TYPE = "grading_type";
	public static final String GRADING_SETTINGS = "grading_settings";
	public static final String START_DATE = "start_date";
	/**
	 * The column is end_date while the accessors are named getDueDate and setDueDate; keep the two
	 * in step when mapping.
	 */
	public static final String END_DATE = "end_date";
	public static final String MESSAGE = "message";

	public Long getId();
	public void setId(Long id);
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public String getTitle();
	public void setTitle(String title);
	public Long getStatus();
	public void setStatus(Long status);
	public Boolean getIsDeleted();
	public void setIsDeleted(Boolean isDeleted);
	public String getDuration();
	public void setDuration(String duration);
	public Long getGradingType();
	public void setGradingType(Long gradingType);
	public String getGradingSetting();
	public void setGradingSetting(String gradingSetting);
	public Date getDueDate();
	public void setDueDate(Date dueDate);
	public Date getStartDate();
	public void setStartDate(Date startDate);
	public String getMessage();
	public void setMessage(String message);
	public Boolean getIsGradingTypeEditAllowed();
	public void setIsGradingTypeEditAllowed(Boolean isGradingTypeEditAllowed);
	public String getDisplayStartDate();
	public void setDisplayStartDate(String displayStartDate);
	public String getDisplayDueDate();
	public void setDisplayDueDate(String displayDueDate);

	/**
	 * History snapshot of id and title; both must be non-null, since unboxing a null id or passing
	 * a null title to JsonPrimitive fails.
	 */
	public default JsonObject toJsonForHistory(){
		JsonObject jsonObj = new JsonObject();
		jsonObj.add("id", new JsonPrimitive(getId()));
		jsonObj.add("name", new JsonPrimitive(getTitle()));
		return jsonObj;
	}
}
