package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.ObjectiveGradeSerializer;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Jackson reads grades as ObjectiveGradeVo and writes them through ObjectiveGradeSerializer, so
 * JSON shape changes need both updated.
 */
@JsonDeserialize(as=ObjectiveGradeVo.class)
@JsonSerialize(using=ObjectiveGradeSerializer.class)
public interface ObjectiveGrade extends Auditable {
	public static final String ENTITY_NAME = "up_obj_grades";
	public static final String ID = "id";
	public static final String OBJECTIVE_ID = "objective_id";
	public static final String OKR_ID = "okr_id";
	/**
	 * Together with okr_id, this column lets one grade row refer to either an objective or a key
	 * result.
	 */
	public static final String OKR_TYPE = "okr_type";
	public static final String GRADE = "grade";
	public static final String MESSAGE = "message";
	public static final String CREATOR_ID = "creator_id";
	public static final String COMPANY_ID = "company_id";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public Long getId();
	public void setId(Long id);
	public Objective getObjective();
	public void setObjective(Objective objective);
	public KeyResult getKeyResult();
	public void setKeyResult(KeyResult keyResult);
	public Long getOkrType();
	public void setOkrType(Long okrType);
	public Double getGrade();
	public void setGrade(Double grade);
	public String getMessage();
	public void setMessage(String message);
	public User getCreator();
	public void setCreator(User creator);

	/**
	 * Limit and obtained grade are kept as strings for display, next to the numeric grade from
	 * getGrade.
	 */
	public String getGradeMaxLimit();
	public void setGradeMaxLimit(String gradeMaxLimit);

	public String getGradeObtained();
	public void setGradeObtained(String gradeObtained);

	public String getDisplayCreated();
	public void setDisplayCreated(String displayCreated);

	public void setCanEdit(boolean canEdit);
	public boolean getCanEdit();

	public String getDisplayModified();
	public void setDisplayModified(String displayModified);
	public User getModifiedByUser();
	public void setModifiedByUser(User modifiedByUser);
}
