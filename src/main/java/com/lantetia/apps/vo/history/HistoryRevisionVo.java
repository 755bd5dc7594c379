/*
 * Serializable carrier for one revision: its id, company, creation time and creating user id. It
 * does not extend AuditableVo; created and createdBy are its own fields and satisfy
 * HistoryRevision directly.
 */
package com.lantetia.apps.vo.history;

import com.lantetia.apps.persistence.entity.history.HistoryRevision;

import java.io.Serializable;
import java.util.Date;

/**
 * Value-object form of HistoryRevision: one saved change set, when it was made and by which user
 * id.
 */
public class HistoryRevisionVo implements HistoryRevision, Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Date created;

	private Long createdBy;

	public HistoryRevisionVo() {
		super();
	}

	/**
	 * Leaves companyId null; populate sets it separately after construction.
	 */
	public HistoryRevisionVo(Long id, Date created, Long createdBy) {
		super();
		this.id = id;
		this.created = created;
		this.createdBy = createdBy;
	}

	/**
	 * Builds a VO from any HistoryRevision; a null revision gives null.
	 */
	public static HistoryRevisionVo populate(HistoryRevision revision) {
		// A null revision yields null, unlike GadgetVo.populate, which returns an empty VO in that
		// case.
		if (revision == null) {
			return null;
		}
		// Always builds a new instance, even when the argument is already a HistoryRevisionVo.
		HistoryRevisionVo vo = new HistoryRevisionVo(revision.getId(), revision.getCreated(), revision.getCreatedBy());
		vo.setCompanyId(revision.getCompanyId());
		return vo;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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
	public Date getCreated() {
		return created;
	}

	@Override
	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Long getCreatedBy() {
		return createdBy;
	}

	@Override
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
}
