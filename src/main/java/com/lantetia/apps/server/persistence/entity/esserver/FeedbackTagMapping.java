/*
 * Active Objects entity for the FEEDBACK_TAG table: each row is one tag with display text, an
 * unlimited-length description, an ordering number, a colour code string and an on/off flag. The
 * sequence is a nullable Integer, while enabled is a primitive boolean.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A feedback tag with its text, order, colour and on/off state.
 */
@Preload
@Table("FEEDBACK_TAG")
public interface FeedbackTagMapping extends Entity {

    public String getText();
    public void setText(String text);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    public Integer getSequence();
    public void setSequence(Integer sequence);

    public String getColorCode();
    public void setColorCode(String colorCode);

    public boolean isEnabled();
    public void setEnabled(boolean enabled);
}
