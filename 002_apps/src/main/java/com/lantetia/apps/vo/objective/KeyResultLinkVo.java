/*
 * Holds a directed link from a source key result to a linked key result as a value object
 * implementing KeyResultLink. populate copies from any KeyResultLink, and the setters turn each
 * entity-side key result into a KeyResultVo. equals and hashCode are built over the same six
 * fields plus the AuditableVo state, so instances can be compared and hashed by value.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;
import java.util.Objects;

public class KeyResultLinkVo extends AuditableVo implements KeyResultLink {

	private static final long 	serialVersionUID = 1L;
	
	private Long id;
	
	private Long companyId;
	
	@HistoryAudited(name="sourceKeyResult", logOnDelete = true)
	private KeyResultVo sourceKeyResult;
	
	@HistoryAudited(name="linkKeyResult", logOnDelete = true)
	private KeyResultVo linkKeyResult;
	
	@HistoryAudited(name="isDeleted")
	private Boolean isDeleted;
	/**
	 * Holds the previous Auditable snapshot; unlike in the other VOs it also takes part in equals
	 * and hashCode.
	 */
	private Auditable	oldState;

	public KeyResultLinkVo() {}

	/**
	 * Calls the no-argument AuditableVo constructor, so creator and modifier data stay unset.
	 */
	public KeyResultLinkVo(Long id, Long companyId, KeyResultVo sourceKeyResult, KeyResultVo linkKeyResult,
			Boolean isDeleted) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.sourceKeyResult = sourceKeyResult;
		this.linkKeyResult = linkKeyResult;
		this.isDeleted = isDeleted;
	}

	/**
	 * Passes creator, creation time, modifier and modification time up to AuditableVo; companyId
	 * is not a parameter here and stays null.
	 */
	public KeyResultLinkVo(Long id, KeyResultVo sourceKeyResult, KeyResultVo linkKeyResult, Boolean isDeleted,
			String createdBy, Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.sourceKeyResult = sourceKeyResult;
		this.linkKeyResult = linkKeyResult;
		this.isDeleted = isDeleted;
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
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public KeyResultVo getSourceKeyResult() {
		return sourceKeyResult;
	}

	@Override
	public KeyResultVo getLinkKeyResult() {
		return linkKeyResult;
	}
	
	/**
	 * A null argument yields an empty VO, not null. Each side of the link is converted only when
	 * present, so a link missing one end keeps null there.
	 */
	public static KeyResultLinkVo populate(KeyResultLink keyResultLink) {
		KeyResultLinkVo keyResultLinkVo = new KeyResultLinkVo();
		if(keyResultLink != null) {
			keyResultLinkVo.setId(keyResultLink.getId());
			keyResultLinkVo.setCompanyId(keyResultLink.getCompanyId());
			keyResultLinkVo.setIsDeleted(keyResultLink.getIsDeleted());
			if(keyResultLink.getSourceKeyResult() != null) {
				keyResultLinkVo.setSourceKeyResult(KeyResultVo.populate(keyResultLink.getSourceKeyResult()));
			}
			if(keyResultLink.getLinkKeyResult() != null) {
				keyResultLinkVo.setLinkKeyResult(KeyResultVo.populate(keyResultLink.getLinkKeyResult()));
			}
		}
		return keyResultLinkVo;

	}

	@Override
	public void setSourceKeyResult(KeyResult sourceKeyResult) {
		this.sourceKeyResult = KeyResultVo.populate(sourceKeyResult);
	}

	@Override
	public void setLinkKeyResult(KeyResult linkKeyResult) {
		this.linkKeyResult = KeyResultVo.populate(linkKeyResult);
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
	public Auditable getOldState() {
		return oldState;
	}

	@Override
	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	/**
	 * Mixes the parent hash with Objects.hash over exactly the fields equals compares, so equal
	 * objects hash equally. All these fields are mutable, so changing one after adding the object
	 * to a hash set leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(companyId, id, isDeleted, linkKeyResult, oldState, sourceKeyResult);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent comparison runs before the class check, so AuditableVo state must match
		// first.
		if (!super.equals(obj))
			return false;
		// Exact class comparison means an instance of a subclass is never equal to a plain
		// KeyResultLinkVo.
		if (getClass() != obj.getClass())
			return false;
		KeyResultLinkVo other = (KeyResultLinkVo) obj;
		return Objects.equals(companyId, other.companyId) && Objects.equals(id, other.id)
				&& Objects.equals(isDeleted, other.isDeleted) && Objects.equals(linkKeyResult, other.linkKeyResult)
				&& Objects.equals(oldState, other.oldState)
				&& Objects.equals(sourceKeyResult, other.sourceKeyResult);
	}

}
