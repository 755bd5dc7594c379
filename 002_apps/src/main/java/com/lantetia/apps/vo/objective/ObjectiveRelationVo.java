/*
 * Describes a typed relation between two objectives, held both as plain ids and as optional
 * Objective objects. Setting an objective converts it with ObjectiveVo.populate and copies its id
 * into sourceId or linkId, which keeps the two forms in step. Setting ids directly leaves the
 * objects untouched. populate builds an instance from any ObjectiveRelation but copies only the
 * ids and the relation type.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class ObjectiveRelationVo extends AuditableVo implements ObjectiveRelation {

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
     * Source objective of the relation
     */
    @JsonDeserialize(as = ObjectiveVo.class)
    private Objective sourceObjective;

    /**
     * Objective to which is associated with source objective
     */
    @JsonDeserialize(as = ObjectiveVo.class)
    private Objective linkObjective;

    private Auditable oldState;

    /**
     * Exposed through the interface's srNo accessors and not copied by populate.
     */
    private Long srNo;

    public ObjectiveRelationVo() {

    }

    /**
     * Sets only the ids and the relation type; companyId and both objective objects stay null.
     */
    public ObjectiveRelationVo(Long id, Long sourceId, Long linkId,
            Long relationType) {
        super();
        this.id = id;
        this.sourceId = sourceId;
        this.linkId = linkId;
        this.relationType = relationType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getCompanyId() {
        return companyId;
    }
    
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
    
    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public Long getRelationType() {
        return relationType;
    }

    public void setRelationType(Long relationType) {
        this.relationType = relationType;
    }

    public Objective getSourceObjective() {
        return sourceObjective;
    }

    /**
     * The id is copied only when the converted objective exists and has an id, so a null argument
     * or an objective without an id leaves the previous sourceId in place. Example: an objective
     * with id 7 sets sourceId to 7.
     */
    public void setSourceObjective(Objective source) {
        this.sourceObjective = ObjectiveVo.populate(source);
        if (sourceObjective != null && sourceObjective.getId() != null) {
            sourceId = sourceObjective.getId();
        }
    }

    public Objective getLinkObjective() {
        return linkObjective;
    }

    /**
     * Follows the same rule as setSourceObjective, applied to linkId.
     */
    public void setLinkObjective(Objective link) {
        this.linkObjective = ObjectiveVo.populate(link);
        if (linkObjective != null && linkObjective.getId() != null) {
            linkId = linkObjective.getId();
        }
    }

    /**
     * Returns a new instance even for null input. Only id, relation type, sourceId and linkId are
     * copied; companyId, the objective objects and srNo stay null, so callers who need them must
     * set them afterwards.
     */
    public static ObjectiveRelationVo populate(
            ObjectiveRelation objectiveRelation) {
        ObjectiveRelationVo objectiveRelationVo = new ObjectiveRelationVo();
        if (objectiveRelation != null) {
            objectiveRelationVo.setId(objectiveRelation.getId());
            objectiveRelationVo
                    .setRelationType(objectiveRelation.getRelationType());
            objectiveRelationVo.setSourceId(objectiveRelation.getSourceId());
            objectiveRelationVo.setLinkId(objectiveRelation.getLinkId());
        }
        return objectiveRelationVo;
    }

    @Override
    public Auditable getOldState() {
        return oldState;
    }

    @Override
    public void setOldState(Auditable auditable) {
        this.oldState = auditable;
    }

    @Override
    public Long getSrNo() {
        return srNo;
    }

    @Override
    public void setSrNo(Long srNo) {
        this.srNo = srNo;
    }

}
