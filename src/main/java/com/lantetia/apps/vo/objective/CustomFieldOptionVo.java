/*
 * Carries one select-list option as a plain object that satisfies the CustomFieldOption interface,
 * with audit fields from AuditableVo. Every field is a plain assignment except the parent field.
 * The parent is converted on the way in, so the option exposes a CustomFieldVo or null.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of CustomFieldOption: one choice of a select-list custom field, in display
 * order. The parent field is held as a CustomFieldVo.
 */
public class CustomFieldOptionVo extends AuditableVo implements CustomFieldOption {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private Integer seqNo;

	private Long companyId;

	/**
	 * A Boolean, so it may be null as well as true or false. Check it before unboxing.
	 */
	private Boolean isDeleted;

	private CustomFieldVo customField;

	private Integer status;

	private String userKey;

	public CustomFieldOptionVo() {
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
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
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
	public CustomFieldVo getCustomField() {
		return customField;
	}

	@Override
	public void setCustomField(CustomField customField) {
		// CustomFieldVo.populate returns a CustomFieldVo unchanged, null as null, and copies any
		// other CustomField. A copy keeps its options only when they are already option VOs.
		this.customField = CustomFieldVo.populate(customField);
	}

	@Override
	public Integer getStatus() {
		return status;
	}

	@Override
	public void setStatus(Integer status) {
		this.status = status;
	}

	@Override
	public String getUserKey() {
		return userKey;
	}

	@Override
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
