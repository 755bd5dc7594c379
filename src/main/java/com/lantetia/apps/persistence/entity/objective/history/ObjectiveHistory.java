/*
 * Declares the contract for an objective history record, a HistoryEntity that carries a company
 * id, a numeric type and optional links to an Objective, a KeyResult and a CustomField. The string
 * constants give the entity name and attribute keys (revision, action, value and the linked ids)
 * so other code can refer to them by name.
 */
package com.lantetia.apps.persistence.entity.objective.history;

import com.lantetia.apps.persistence.entity.history.HistoryEntity;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.vo.objective.ObjectiveHistoryToVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson cannot instantiate an interface, so whenever JSON is bound to ObjectiveHistory it builds
 * an ObjectiveHistoryToVo instead.
 */
@JsonDeserialize(as = ObjectiveHistoryToVo.class)
public interface ObjectiveHistory extends HistoryEntity {

	static final String ENTITY_NAME = "up_obj_his";
	static final String ID = "id";
	static final String REV_ID = "rev_id";
	static final String OBJECTIVE_ID = "obj_id";
	static final String KEY_RESULT_ID = "kr_id";
	static final String CUSTOM_FIELD_ID = "custom_field_id";
	static final String VALUE = "value";
	static final String ACTION = "action";
	static final String TYPE = "type";
	static final String COMPANY_ID = "company_id";

	Long getCompanyId();

	void setCompanyId(Long companyId);

	Long getType();

	void setType(Long type);

	Objective getObjective();

	void setObjective(Objective objective);

	KeyResult getKeyResult();

	void setKeyResult(KeyResult keyResult);

	CustomField getCustomField();

	void setCustomField(CustomField customField);
}
