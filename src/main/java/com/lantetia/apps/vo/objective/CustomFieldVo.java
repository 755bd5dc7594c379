/*
 * Carries a custom field definition as a plain object that satisfies the CustomField interface. It
 * also has per-item value slots for when the field is read for one objective or key result.
 * populate is what CustomFieldOptionVo and OkrCustomFieldVo call from their setters. It reuses an
 * existing CustomFieldVo, copies any other implementation getter by getter, and takes the options
 * list only when its elements are already option VOs. Nothing here ties the integer fields to
 * their list forms, or ties the value slots to the type.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;
import java.util.List;

/**
 * Value-object form of CustomField: an OKR custom field definition (type, where it applies and
 * where it shows, as bit masks and as lists) and, when read for one objective or key result, the
 * value entered there (text, date, number or selected option/user ids).
 */
public class CustomFieldVo extends AuditableVo implements CustomField {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private Boolean isActive;

	private String description;

	private Integer seqNo;

	private Integer type;

	/**
	 * Single-number form of where the field applies, beside applicableToList. Neither setter
	 * updates the other, so the two can disagree unless callers set both.
	 */
	private Integer applicableTo;

	/**
	 * Same pairing as above, with showOnList. The two are set independently.
	 */
	private Integer showOn;

	private Long companyId;

	private Boolean isDeleted;

	private List<CustomFieldOptionVo> options;

	private List<Integer> applicableToList;

	private List<Integer> showOnList;

	/**
	 * Text value slot. The date, number and selected-id slots below sit beside it, and which slot
	 * is meaningful depends on type, which nothing here checks.
	 */
	private String fieldValue;

	private Date dateValue;

	private Double numberValue;

	/**
	 * Preformatted date text, set separately from dateValue. Nothing derives one from the other.
	 */
	private String displayDateValue;

	/**
	 * Options typed as the interface, kept apart from options. Both can be set at once, and they
	 * are not kept in step.
	 */
	private List<CustomFieldOption> fieldOptions;

	private List<Long> selectedOptions;

	private Boolean isUsed;

	public CustomFieldVo() {
		super();
	}

	/**
	 * A CustomFieldVo is returned as is; any other custom field is copied (options only when they
	 * are VOs); null gives null.
	 */
	@SuppressWarnings("unchecked")
	public static CustomFieldVo populate(CustomField customField) {
		// A VO is returned as the same object, not a copy, so changes to the result also change
		// the argument. Null returns null rather than an empty VO, unlike EventVo.populate.
		if (customField == null || customField instanceof CustomFieldVo) {
			return (CustomFieldVo) customField;
		}
		// From here on the argument is some other CustomField implementation, copied one getter at
		// a time.
		CustomFieldVo vo = new CustomFieldVo();
		vo.setId(customField.getId());
		vo.setName(customField.getName());
		vo.setIsActive(customField.getIsActive());
		vo.setDescription(customField.getDescription());
		vo.setSeqNo(customField.getSeqNo());
		vo.setType(customField.getType());
		vo.setApplicableTo(customField.getApplicableTo());
		vo.setShowOn(customField.getShowOn());
		vo.setCompanyId(customField.getCompanyId());
		vo.setIsDeleted(customField.getIsDeleted());
		// The list setters store whatever list object the getters hand back.
		vo.setApplicableToList(customField.getApplicableToList());
		vo.setShowOnList(customField.getShowOnList());
		vo.setFieldValue(customField.getFieldValue());
		vo.setDateValue(customField.getDateValue());
		vo.setNumberValue(customField.getNumberValue());
		vo.setDisplayDateValue(customField.getDisplayDateValue());
		// fieldOptions uses the interface element type, so it is taken whatever its elements are,
		// unlike options below.
		vo.setFieldOptions(customField.getFieldOptions());
		vo.setSelectedOptions(customField.getSelectedOptions());
		vo.setIsUsed(customField.getIsUsed());
		// Audit data is copied through the AuditableVo setters.
		vo.setCreated(customField.getCreated());
		vo.setCreatedBy(customField.getCreatedBy());
		vo.setModified(customField.getModified());
		vo.setModifiedBy(customField.getModifiedBy());
		// Options are copied only when every element is null or a CustomFieldOptionVo. Any other
		// element type, or a null list, leaves options null. An empty list passes allMatch and is
		// kept. Example: [optionVo, null] is kept, while [optionVo, optionEntity] drops the whole
		// list.
		if (customField.getOptions() != null
				&& customField.getOptions().stream().allMatch(o -> o == null || o instanceof CustomFieldOptionVo)) {
			vo.setOptions(customField.getOptions());
		}
		return vo;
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
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean getIsActive() {
		return isActive;
	}

	@Override
	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getSeqNo() {
		return seqNo;
	}

	@Override
	public void setSeqNo(Integer seqNo) {
		this.seqNo = seqNo;
	}

	@Override
	public Integer getType() {
		return type;
	}

	@Override
	public void setType(Integer type) {
		this.type = type;
	}

	@Override
	public Integer getApplicableTo() {
		return applicableTo;
	}

	@Override
	public void setApplicableTo(Integer applicableTo) {
		this.applicableTo = applicableTo;
	}

	@Override
	public Integer getShowOn() {
		return showOn;
	}

	@Override
	public void setShowOn(Integer showOn) {
		this.showOn = showOn;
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
	public List<CustomFieldOptionVo> getOptions() {
		return options;
	}

	/**
	 * Unchecked cast: the list is kept as passed and must hold CustomFieldOptionVo elements.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setOptions(List<? extends CustomFieldOption> options) {
		// Because of erasure, the cast checks nothing here. A wrong element type shows up only
		// when code reads an element of getOptions() as a CustomFieldOptionVo.
		this.options = (List<CustomFieldOptionVo>) options;
	}

	@Override
	public List<Integer> getApplicableToList() {
		return applicableToList;
	}

	@Override
	public void setApplicableToList(List<Integer> applicableToList) {
		this.applicableToList = applicableToList;
	}

	@Override
	public List<Integer> getShowOnList() {
		return showOnList;
	}

	@Override
	public void setShowOnList(List<Integer> showOnList) {
		this.showOnList = showOnList;
	}

	@Override
	public String getFieldValue() {
		return fieldValue;
	}

	@Override
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	@Override
	public Date getDateValue() {
		return dateValue;
	}

	@Override
	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	@Override
	public Double getNumberValue() {
		return numberValue;
	}

	@Override
	public void setNumberValue(Double numberValue) {
		this.numberValue = numberValue;
	}

	@Override
	public String getDisplayDateValue() {
		return displayDateValue;
	}

	@Override
	public void setDisplayDateValue(String displayDateValue) {
		this.displayDateValue = displayDateValue;
	}

	@Override
	public List<CustomFieldOption> getFieldOptions() {
		return fieldOptions;
	}

	@Override
	public void setFieldOptions(List<CustomFieldOption> fieldOptions) {
		this.fieldOptions = fieldOptions;
	}

	@Override
	public List<Long> getSelectedOptions() {
		return selectedOptions;
	}

	@Override
	public void setSelectedOptions(List<Long> selectedOptions) {
		this.selectedOptions = selectedOptions;
	}

	@Override
	public Boolean getIsUsed() {
		return isUsed;
	}

	@Override
	public void setIsUsed(Boolean isUsed) {
		this.isUsed = isUsed;
	}

	@Override
	public String toString() {
		// Prints only id, name and type, so options and values stay out of the text. A null field
		// prints as null.
		return "CustomFieldVo [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
