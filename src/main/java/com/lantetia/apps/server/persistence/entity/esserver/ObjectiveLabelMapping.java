/*
 * Maps OBJECTIVE_LABEL, a join row that ties a label to an objective, a feedback or a form. All
 * four references are nullable. ObjectiveMapping.getLabels uses this entity as its many-to-many
 * join.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OBJECTIVE_LABEL")
public interface ObjectiveLabelMapping extends Entity {
    
    public ObjectiveMapping getObjective();
    public void setObjective(ObjectiveMapping objective);
    
    public FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);
    
    public LabelMapping getLabel();
    public void setLabel(LabelMapping label);
    
    public FormMapping getForm();
    public void setForm(FormMapping form);

}
