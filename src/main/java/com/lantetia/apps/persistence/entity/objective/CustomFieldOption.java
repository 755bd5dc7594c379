/*
 * Describes one selectable option of a custom field, scoped to a company, ordered by a sequence
 * number and carrying an is_deleted flag. It holds a reference back to its CustomField, and
 * Jackson deserializes it as CustomFieldOptionVo.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = CustomFieldOptionVo.class)
public interface CustomFieldOption extends Auditable {

    String ENTITY_NAME           = "up_obj_cust_fld_opt";
    String CUST_OPT_ID           = "id";
    String CUST_OPT_NAME         = "name";
    String SEQ_NO                = "seq_no";
    String CUSTOM_FIELD_ID       = "custom_field_id";
    String COMPANY_ID            = "company_id";
    String IS_DELETED            = "is_deleted";
	Long getId();
	void setId(Long id);
	String getName();
	void setName(String name);
	Integer getSeqNo();
	void setSeqNo(Integer seqNo);
	Long getCompanyId();
	void setCompanyId(Long companyId);
	Boolean getIsDeleted();
	void setIsDeleted(Boolean isDeleted);
	CustomField getCustomField();
	void setCustomField(CustomField customField);
	/**
	 * Status and user key have no matching name constants above, unlike the other accessors.
	 */
	Integer getStatus();
	void setStatus(Integer status);

    String getUserKey();

    void setUserKey(String userKey);
}
