/*
 * Links a source objective to another objective with a weightage and a deleted flag, as a value
 * object that also implements the ObjectiveLink interface. populate builds an instance from any
 * ObjectiveLink. The interface setters for both ends convert entities with ObjectiveVo.populate,
 * so both ends hold VO types. equals and hashCode cover every field plus the inherited state,
 * including the old-state snapshot.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;
import java.util.Objects;

public class ObjectiveLinkVo extends AuditableVo implements ObjectiveLink {
    private static final long serialVersionUID = 1L;
    
    public static final String UI_PARAM_LINK_OBJECTIVE = "objective";
    public static final String UI_PARAM_WEIGHTAGE = "weightage";
    public static final String UI_PARAM_ALIGNMENT_ERROR = "alignmentError";
    
    private Long id;
    private Long companyId;
    
    /**
     * Both objective ends carry logOnDelete = true in their history annotation, unlike weightage
     * and isDeleted.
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
     * Earlier Auditable snapshot kept for the Auditable contract; it also takes part in equals and
     * hashCode.
     */
    private Auditable oldState;

    public ObjectiveLinkVo() {

    }

    /**
     * Sets companyId but leaves the audit fields to the no-argument super constructor.
     */
    public ObjectiveLinkVo(Long id, Long companyId, ObjectiveVo sourceObjective,
            ObjectiveVo linkObjective, Long weightage, Boolean isDeleted) {
        super();
        this.id = id;
        this.companyId = companyId;
        this.sourceObjective = sourceObjective;
        this.linkObjective = linkObjective;
        this.weightage = weightage;
        this.isDeleted = isDeleted;
    }

    /**
     * Fills the audit fields through the super constructor; companyId is not taken here and stays
     * null until setCompanyId is called.
     */
    public ObjectiveLinkVo(Long id, ObjectiveVo sourceObjective,
            ObjectiveVo linkObjective, Long weightage, String createdBy,
            Date created, String modifiedBy, Date modified, Boolean isDeleted) {
        super(createdBy, created, modifiedBy, modified);
        this.id = id;
        this.sourceObjective = sourceObjective;
        this.linkObjective = linkObjective;
        this.weightage = weightage;
        this.isDeleted = isDeleted;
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

    public ObjectiveVo getSourceObjective() {
        return sourceObjective;
    }

    public ObjectiveVo getLinkObjective() {
        return linkObjective;
    }

    public Long getWeightage() {
        return weightage;
    }
    
    public void setWeightage(Long weightage) {
        this.weightage = weightage;
    }
    
    /**
     * Never returns null: a null link yields an empty instance. Scalars are copied directly, and
     * each objective end is converted with ObjectiveVo.populate only when present; the old-state
     * snapshot and audit fields are not copied.
     */
    public static ObjectiveLinkVo populate(ObjectiveLink objectiveLink){
        ObjectiveLinkVo objectiveLinkVo = new ObjectiveLinkVo();
        if(objectiveLink != null){
            objectiveLinkVo.setId(objectiveLink.getId());
            objectiveLinkVo.setCompanyId(objectiveLink.getCompanyId());
            objectiveLinkVo.setWeightage(objectiveLink.getWeightage());
            objectiveLinkVo.setIsDeleted(objectiveLink.getIsDeleted());
            if(objectiveLink.getSourceObjective() != null){
                objectiveLinkVo.setSourceObjective(ObjectiveVo.populate(objectiveLink.getSourceObjective()));
            }
            if(objectiveLink.getLinkObjective() != null){
                objectiveLinkVo.setLinkObjective(ObjectiveVo.populate(objectiveLink.getLinkObjective()));
            }
        }
        return objectiveLinkVo;
        
    }

    @Override
    public void setSourceObjective(Objective sourceObjective) {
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
    
    @Override
    public Auditable getOldState() {
        return oldState;
    }

    @Override
    public void setOldState(Auditable auditable) {
        this.oldState = auditable;
    }

    /**
     * Computes 31 * super.hashCode() + Objects.hash(...) over all seven fields, exactly the fields
     * compared in equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(companyId, id, isDeleted, linkObjective, oldState, sourceObjective,
                weightage);
        return result;
    }

    /**
     * Checks the superclass first, then requires the exact same runtime class, so a subclass
     * instance never equals this one. Because oldState is compared too, two links with identical
     * data but different snapshots are unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ObjectiveLinkVo other = (ObjectiveLinkVo) obj;
        return Objects.equals(companyId, other.companyId) && Objects.equals(id, other.id)
                && Objects.equals(isDeleted, other.isDeleted) && Objects.equals(linkObjective, other.linkObjective)
                && Objects.equals(oldState, other.oldState) && Objects.equals(sourceObjective, other.sourceObjective)
                && Objects.equals(weightage, other.weightage);
    }
}
