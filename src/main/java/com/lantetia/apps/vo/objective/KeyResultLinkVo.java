/*
 * Carries a link between two key results, a source and a linked one, as a VO implementing
 * KeyResultLink. populate copies any KeyResultLink into a new VO, converting each key result with
 * KeyResultVo.populate, and the KeyResult-typed setters do the same conversion. equals and
 * hashCode combine AuditableVo's own comparison with id, companyId, isDeleted, both key results
 * and oldState.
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

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long companyId;

	@HistoryAudited(name = "sourceKeyResult", logOnDelete = true)
	private KeyResultVo sourceKeyResult;

	@HistoryAudited(name = "linkKeyResult", logOnDelete = true)
	private KeyResultVo linkKeyResult;

	@HistoryAudited(name = "isDeleted")
	private Boolean isDeleted;

	private Auditable oldState;

	public KeyResultLinkVo() {

	}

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
	 * Passes the audit values to the AuditableVo constructor but leaves companyId null. The other
	 * constructor sets companyId but no audit values.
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
	 * A null argument returns an empty VO, not null. Each key result is converted here and then
	 * passed through KeyResultVo.populate again inside its setter. oldState and audit values are
	 * not copied.
	 */
	public static KeyResultLinkVo populate(KeyResultLink keyResultLink) {
		KeyResultLinkVo keyResultLinkVo = new KeyResultLinkVo();

		if (keyResultLink != null) {
			keyResultLinkVo.setId(keyResultLink.getId());
			keyResultLinkVo.setCompanyId(keyResultLink.getCompanyId());
			keyResultLinkVo.setIsDeleted(keyResultLink.getIsDeleted());

			// These null checks keep an absent key result null without calling populate on it.
			if (keyResultLink.getSourceKeyResult() != null) {
				keyResultLinkVo.setSourceKeyResult(KeyResultVo.populate(keyResultLink.getSourceKeyResult()));
			}

			if (keyResultLink.getLinkKeyResult() != null) {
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

	public Auditable getOldState() {
		return oldState;
	}

	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	/**
	 * Every field in the hash is mutable. Changing one after the object is placed in a hash-based
	 * collection leaves it under its old hash there.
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
		if (!super.equals(obj))
			return false;
		// The exact class comparison means a subclass instance never equals a KeyResultLinkVo,
		// which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		KeyResultLinkVo other = (KeyResultLinkVo) obj;
		return Objects.equals(companyId, other.companyId) && Objects.equals(id, other.id)
				&& Objects.equals(isDeleted, other.isDeleted) && Objects.equals(linkKeyResult, other.linkKeyResult)
				&& Objects.equals(oldState, other.oldState) && Objects.equals(sourceKeyResult, other.sourceKeyResult);
	}
}
