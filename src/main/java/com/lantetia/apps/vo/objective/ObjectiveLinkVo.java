/*
 * Value object for a link between a source objective and a linked objective, holding ids, a
 * weightage and a deleted flag, and implementing ObjectiveLink so it can be used wherever that
 * interface is expected. populate copies any ObjectiveLink into a new instance and converts each
 * nested objective with ObjectiveVo.populate. The interface setters convert the same way, so both
 * objective fields stay typed as ObjectiveVo. oldState is a snapshot set by callers and, unlike
 * the annotated fields, carries no HistoryAudited name.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;
import java.util.Objects;

/**
 * The object is used to store information about objective-links data coming from forms.
 *
 */
public class ObjectiveLinkVo extends AuditableVo implements ObjectiveLink {

	private static final long serialVersionUID = 1L;

	public static final String UI_PARAM_LINK_OBJECTIVE = "objective";

	public static final String UI_PARAM_WEIGHTAGE = "weightage";

	public static final String UI_PARAM_ALIGNMENT_ERROR = "alignmentError";

	private Long id;

	private Long companyId;

	/**
	 * Only the two objective fields set logOnDelete = true; weightage and isDeleted keep the
	 * annotation's default for that attribute.
	 */
	@HistoryAudited(name = "sourceObjective", logOnDelete = true)
	private ObjectiveVo sourceObjective;

	@HistoryAudited(name = "linkObjective", logOnDelete = true)
	private ObjectiveVo linkObjective;

	@HistoryAudited(name = "weightage")
	private Long weightage;

	@HistoryAudited(name = "isDeleted")
	private Boolean isDeleted;

	/**
	 * Included in both hashCode and equals, so two links with identical data but different
	 * snapshots compare unequal.
	 */
	private Auditable oldState;

	/**
	 * Constructor
	 */
	public ObjectiveLinkVo() {}

	/**
	 * Constructor
	 *
	 * @param id
	 *            the id
	 * @param companyId
	 * 			  the company id
	 * @param source
	 *            the source objective
	 * @param linkObjective
	 *            the link objective
	 * @param weightage
	 * 			  the weightage
	 */
	public ObjectiveLinkVo(Long id, Long companyId, ObjectiveVo source, ObjectiveVo linkObjective, Long weightage, Boolean isDeleted) {
		// The implicit call to the no-argument AuditableVo constructor leaves the creator and
		// modifier fields unset here.
		this.id = id;
		this.companyId = companyId;
		this.sourceObjective = source;
		this.linkObjective = linkObjective;
		this.weightage = weightage;
		this.isDeleted = isDeleted;
	}

	/**
	 * Constructor
	 *
	 * @param id
	 *            the id
	 * @param source
	 *            the source objective
	 * @param linkObjective
	 *            the link objective
	 * @param weightage
	 * 			  the weightage
	 * @param createdBy
	 *            the createdBy
	 * @param created
	 *            the created
	 * @param modifiedBy
	 *            the modifiedBy
	 * @param modified
	 *            the modified
	 */
	public ObjectiveLinkVo(Long id, ObjectiveVo source, ObjectiveVo linkObjective, Long weightage, String createdBy, Date created, String modifiedBy,
			Date modified, Boolean isDeleted) {
		// Audit fields go to AuditableVo first; companyId is not a parameter of this constructor
		// and stays null until setCompanyId is called.
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.sourceObjective = source;
		this.linkObjective = linkObjective;
		this.weightage = weightage;
		this.isDeleted = isDeleted;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(final Long id) {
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
	public ObjectiveVo getSourceObjective() {
		return sourceObjective;
	}

	@Override
	public ObjectiveVo getLinkObjective() {
		return linkObjective;
	}

	@Override
	public Long getWeightage() {
		return weightage;
	}

	@Override
	public void setWeightage(final Long weightage) {
		this.weightage = weightage;
	}

	/**
	 * Populate the objective link vo
	 *
	 * @param objectiveLink
	 *            the objective link
	 *
	 * @return the objective link vo
	 */
	public static ObjectiveLinkVo populate(final ObjectiveLink objectiveLink) {
		// A new object is returned even for null input, so callers never get null back; for null
		// input every field stays null.
		ObjectiveLinkVo objectiveLinkVo = new ObjectiveLinkVo();
		if (objectiveLink != null) {
			objectiveLinkVo.setId(objectiveLink.getId());
			objectiveLinkVo.setCompanyId(objectiveLink.getCompanyId());
			objectiveLinkVo.setWeightage(objectiveLink.getWeightage());
			objectiveLinkVo.setIsDeleted(objectiveLink.getIsDeleted());
			// Each nested objective is converted only when present, so a missing source or link
			// leaves that field null rather than passing null to ObjectiveVo.populate.
			if (objectiveLink.getSourceObjective() != null) {
				objectiveLinkVo.setSourceObjective(ObjectiveVo.populate(objectiveLink.getSourceObjective()));
			}
			if (objectiveLink.getLinkObjective() != null) {
				objectiveLinkVo.setLinkObjective(ObjectiveVo.populate(objectiveLink.getLinkObjective()));
			}
		}
		return objectiveLinkVo;
	}

	@Override
	public void setSourceObjective(Objective sourceObjective) {
		// Converts whatever Objective implementation is passed into an ObjectiveVo so it fits the
		// field type; unlike populate, there is no null check before the conversion.
		this.sourceObjective = ObjectiveVo.populate(sourceObjective);
	}

	@Override
	public void setLinkObjective(Objective linkObjective) {
		this.linkObjective = ObjectiveVo.populate(linkObjective);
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

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the AuditableVo hash so audit fields count, then folds in every local field
		// with 31 as the multiplier, covering the same fields that equals compares.
		int result = super.hashCode();
		result = prime * result + Objects.hash(companyId, id, isDeleted, linkObjective, oldState, sourceObjective, weightage);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Audit fields must match first; the getClass check then rejects subclasses and other
		// AuditableVo types before the cast below.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ObjectiveLinkVo other = (ObjectiveLinkVo) obj;
		// Objects.equals treats two null fields as equal, so partly filled links can still match.
		return Objects.equals(companyId, other.companyId) && Objects.equals(id, other.id) && Objects.equals(isDeleted, other.isDeleted)
				&& Objects.equals(linkObjective, other.linkObjective) && Objects.equals(oldState, other.oldState)
				&& Objects.equals(sourceObjective, other.sourceObjective) && Objects.equals(weightage, other.weightage);
	}

}
