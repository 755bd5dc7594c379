package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson reads relations as ObjectiveRelationVo; clone and carry-forward lists on Objective hold
 * these rows.
 */
@JsonDeserialize(as=ObjectiveRelationVo.class)
public interface ObjectiveRelation extends Auditable {

	public static final String ENTITY_NAME = "up_obj_relations";
	public static final String ID = "id";
	public static final String SOURCE_ID = "source_id";
	public static final String LINK_ID = "link_id";
	/**
	 * Numeric kind of relation between source_id and link_id; Objective keeps separate cloned and
	 * carry-forward lists of these rows.
	 */
	public static final String RELATION_TYPE = "relation_type";
	public static final String COMPANY_ID = "company_id";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public Long getId();
	public void setId(Long id);
	public Long getSrNo();
	public void setSrNo(Long srNo);
	/**
	 * Raw ids sit beside the source and link objective accessors, so either form may be filled in
	 * depending on how the row was loaded.
	 */
	public Long getSourceId();
	public void setSourceId(Long sourceId);
	public Long getLinkId();
	public void setLinkId(Long linkId);
	public Long getRelationType();
	public void setRelationType(Long relationType);
	public void setSourceObjective(Objective sourceObjective);
	public Objective getSourceObjective();
	public void setLinkObjective(Objective linkObjective);
	public Objective getLinkObjective();
	
}
