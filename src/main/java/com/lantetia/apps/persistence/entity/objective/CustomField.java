/*
 * Describes a custom field definition owned by a company, together with its options and the value
 * an object holds for it. Jackson builds CustomFieldVo when deserializing this type. Persisted
 * attributes have matching snake_case name constants. The list, value and usage accessors further
 * down have none. Options refer back to their field through CustomFieldOption.getCustomField.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

@JsonDeserialize(as = CustomFieldVo.class)
public interface CustomField extends Auditable {

    String ENTITY_NAME           = "up_obj_cust_fld";
    String CUST_ID               = "id";
    String CUST_NAME             = "name";
    String IS_ACTIVE             = "is_active";
    String CUST_DESCRIPTION      = "description";
    String SEQ_NO                = "seq_no";
    String CUST_TYPE             = "type";
    String APPLICABLE_TO         = "applicable_to";
    String SHOW_ON               = "show_on";
    String COMPANY_ID            = "company_id";
    String IS_DELETED            = "is_deleted";

	Long getId();

	void setId(Long id);

	String getName();

	void setName(String name);

	Boolean getIsActive();

	void setIsActive(Boolean isActive);

	String getDescription();

	void setDescription(String description);

	Integer getSeqNo();

	void setSeqNo(Integer seqNo);

	Integer getType();

	void setType(Integer type);

	Integer getApplicableTo();

	void setApplicableTo(Integer applicableTo);

	Integer getShowOn();

	void setShowOn(Integer showOn);

	Long getCompanyId();

	void setCompanyId(Long companyId);

	Boolean getIsDeleted();

	void setIsDeleted(Boolean isDeleted);

	/**
	 * Options use a wildcard element type so an implementation can return a list of its own option
	 * subtype; getFieldOptions below is typed to the interface itself.
	 */
	List<? extends CustomFieldOption> getOptions();

	void setOptions(List<? extends CustomFieldOption> options);

	void setApplicableToList(List<Integer> applicableToList);
	List<Integer> getApplicableToList();
	void setShowOnList(List<Integer> showOnList);
	List<Integer> getShowOnList();

	/**
	 * Three value holders cover text, date and number values. getDisplayDateValue holds its own
	 * stored string with a setter, not one computed here.
	 */
	String getFieldValue();
	void setFieldValue(String fieldValue);
	
	Date getDateValue();
	void setDateValue(Date dateValue);
	
	Double getNumberValue();
	void setNumberValue(Double numberValue);
	
	String getDisplayDateValue();
	void setDisplayDateValue(String displayDateValue);
	
	List<CustomFieldOption> getFieldOptions();
	void setFieldOptions(List<CustomFieldOption> fieldOptions);
	
	List<Long> getSelectedOptions();
	void setSelectedOptions(List<Long> selectedOptions);

	Boolean getIsUsed();
	void setIsUsed(Boolean isUsed);
    
}
