package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson reads links as ObjectiveLinkVo when deserializing.
 */
@JsonDeserialize(as=ObjectiveLinkVo.class)
public interface ObjectiveLink extends Auditable {
	public static final String ENTITY_NAME = "up_obj_links";
	public static final String ID = "id";
	public static final String COMPANY_ID = "company_id";
	public static final String SOURCE_ID = "source_id";
	public static final String LINK_ID ="link_id";
	public static final String WEIGHTAGE = "weightage";
	public static final String IS_DELETED = "is_deleted";
	/**
	 * Direction codes for a link: 1 means the source contributes to the linked objective, 2 means
	 * it receives contribution from it.
	 */
	public static final Long CONTRIBUTES_TO = 1L;
	public static final Long RECEIVES_CONTRIBUTION = 2L;

	public Long getId();
	public void setId(Long id);
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public Objective getSourceObjective();
	public void setSourceObjective(Objective sourceObjective);
	public Objective getLinkObjective();
	public void setLinkObjective(Objective linkObjective);
	public Long getWeightage();
	public void setWeightage(Long weightage);
	public Boolean getIsDeleted();
	public void setIsDeleted(Boolean isDeleted);


}
