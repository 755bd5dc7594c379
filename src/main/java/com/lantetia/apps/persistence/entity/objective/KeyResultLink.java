/*
 * Links one key result to another as a source/link pair within a company, with an is_deleted flag.
 * Both ends are held as full KeyResult objects, while SOURCE_ID and LINK_ID name their
 * identifiers. Jackson deserializes the type as KeyResultLinkVo.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.KeyResultLinkVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = KeyResultLinkVo.class)
public interface KeyResultLink  extends Auditable {
    String ENTITY_NAME = "up_obj_kr_links";

    String ID             = "id";
    String COMPANY_ID     = "company_id";
    String SOURCE_ID      = "source_id";
    String LINK_ID        = "link_id";
    String IS_DELETED	  = "is_deleted";

    Long getId();
    void setId(Long id);

    Long getCompanyId();
    void setCompanyId(Long companyId);

    KeyResult getSourceKeyResult();
    void setSourceKeyResult(KeyResult keyResult);

    KeyResult getLinkKeyResult();
    void setLinkKeyResult(KeyResult keyResult);
    
    public Boolean getIsDeleted() ;
	public void setIsDeleted(Boolean isDeleted) ;
}
