/*
 * OS_CURRENT_STEP_PREV rows pair a step id with its previous step id. Both are plain long values,
 * not entity references.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("OS_CURRENT_STEP_PREV")
public interface CurrentStepPrevMapping extends EntityLong
{
    public long getStepId();
    public void setStepId(long result);

    public long getPrevStepId();
    public void setPrevStepId(long result);
}
