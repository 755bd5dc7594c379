package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Maps a history step id to its previous step id.
 */
@Preload
@Table("OS_HISTORY_STEP_PREV")
public interface HistoryStepPrevMapping extends EntityLong {

    /**
     * Both ids are primitive long, so an unset id reads as 0, never null.
     */
    public long getStepId();
    public void setStepId(long result);

    public long getPrevStepId();
    public void setPrevStepId(long result);
}
