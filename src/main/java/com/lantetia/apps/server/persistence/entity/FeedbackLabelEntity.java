/*
 * Join table up_fb_labels linking feedback rows to label rows for FeedbackEntity.getLabels.
 */
package com.lantetia.apps.server.persistence.entity;

import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_labels")
public interface FeedbackLabelEntity extends EntityLong {

    /**
     * Indexed because lookups run by feedback; both references are required.
     */
    @NotNull
    @Indexed
    FeedbackEntity getFeedback();

    void setFeedback(FeedbackEntity feedback);

    @NotNull
    LabelEntity getLabel();

    void setLabel(LabelEntity label);
}
