/*
 * Active Objects entity whose two references link one feedback row to one label row, which gives a
 * many-to-many relation.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Join row between a feedback and a label.
 */
@Preload
@Table("FEEDBACK_LABEL")
public interface FeedbackLabelMapping extends Entity {

    public FeedbackMapping getFeedback();
    public void setFeedback(FeedbackMapping feedback);

    public LabelMapping getLabel();
    public void setLabel(LabelMapping label);
}
