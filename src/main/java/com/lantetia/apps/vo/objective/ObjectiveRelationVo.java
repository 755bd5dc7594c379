package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ObjectiveRelationVo  extends AuditableVo implements ObjectiveRelation{

	private static final long serialVersionUID = 1L;

	private Long id;
	
	private Long companyId;
	
	@HistoryAudited(name = "sourceId")
	private Long sourceId;
	
	@HistoryAudited(name = "linkId")
	private Long linkId;
	
	@HistoryAudited(name = "relationType")
	private Long relationType;
	
	/**
	 * The field is typed as the Objective interface, so JSON needs a concrete class to build;
	 * ObjectiveVo is used.
	 */
	@JsonDeserialize(as = ObjectiveVo.class)
	private Objective sourceObjective;
	
	@JsonDeserialize(as = ObjectiveVo.class)
	private Objective linkObjective;
	
	private Auditable oldState;
	
	private Long srNo;
	
	/**
	 * Constructor
	 **/
	public ObjectiveRelationVo(){}

	/**
	 * Constructor
	 *
	 * @param id
	 *            the id
	 * @param sourceId
	 *            the sourceId
	 * @param linkId
	 *            the linkId
	 * @param relationType
	 *			  the relation type
	 */
	public ObjectiveRelationVo(Long id, Long sourceId, Long linkId,Long relationType) {
		this.id = id;
		this.sourceId = sourceId;
		this.linkId = linkId;
		this.relationType = relationType;
	}
	
	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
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

	/**
	 * @return the sourceId
	 */
	@Override
	public Long getSourceId() {
		return sourceId;
	}

	/**
	 * @param sourceId the sourceId to set
	 */
	@Override
	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * @return the linkId
	 */
	@Override
	public Long getLinkId() {
		return linkId;
	}

	/**
	 * @param linkId the linkId to set
	 */
	@Override
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	/**
	 * @return the relationType
	 */
	@Override
	public Long getRelationType() {
		return relationType;
	}

	/**
	 * @param relationType the relationType to set
	 */
	@Override
	public void setRelationType(Long relationType) {
		this.relationType = relationType;
	}
	
	/**
	 * @return the sourceObjective
	 */
	@Override
	public Objective getSourceObjective() {
		return sourceObjective;
	}

	/**
	 * @param source the sourceObjective to set
	 */
	@Override
	public void setSourceObjective(Objective source) {
		this.sourceObjective = ObjectiveVo.populate(source);
		// sourceId is overwritten only when the converted objective has an id; a null or unsaved
		// objective leaves the previous sourceId unchanged, so the id and the object can disagree.
		if(this.sourceObjective != null && this.sourceObjective.getId() != null) {
			this.sourceId = this.sourceObjective.getId();
		}
	}

	/**
	 * @return the linkObjective
	 */
	@Override
	public Objective getLinkObjective() {
		return linkObjective;
	}

	/**
	 * @param link the linkObjective to set
	 */
	@Override
	public void setLinkObjective(Objective link) {
		this.linkObjective = ObjectiveVo.populate(link);
		// Same rule as for the source: linkId follows linkObjective only when it has a non-null
		// id.
		if(this.linkObjective != null && this.linkObjective.getId() != null) {
			this.linkId = this.linkObjective.getId();
		}
	}
	
	/**
	 * Populate the objective relation vo
	 *
	 * @param objectiveRelation
	 *            the objective relation
	 *
	 * @return the objective relation vo
	 */
	public static ObjectiveRelationVo populate(final ObjectiveRelation objectiveRelation) {
		// Copies ids and relation type only; companyId, srNo and the nested objectives stay null.
		// A null input gives an empty vo, not null.
		ObjectiveRelationVo objectiveRelationVo = new ObjectiveRelationVo();
		if (objectiveRelation != null) {
			objectiveRelationVo.setId(objectiveRelation.getId());
			objectiveRelationVo.setRelationType(objectiveRelation.getRelationType());
			objectiveRelationVo.setSourceId(objectiveRelation.getSourceId());
			objectiveRelationVo.setLinkId(objectiveRelation.getLinkId());
		}
		return objectiveRelationVo;
	}

	public Auditable getOldState() {
		return oldState;
	}

	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	@Override
	public Long getSrNo() {
		return this.srNo;
	}

	@Override
	public void setSrNo(Long srNo) {
		this.srNo = srNo;
	}


}
