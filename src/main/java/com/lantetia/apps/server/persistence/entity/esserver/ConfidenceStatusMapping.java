/*
 * CONF_STATUS rows define confidence statuses with a required display name, key and colour code
 * and an optional score range string. Objectives and key results point to a status, and the two
 * reverse arrays read those rows back.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("CONF_STATUS")
public interface ConfidenceStatusMapping extends Entity
{
    @NotNull
    public String getDisplayName();

    public void setDisplayName(String result);

    @NotNull
    public String getKey();

    public void setKey(String result);

    @NotNull
    public String getColorCode();

    public void setColorCode(String result);

    public String getScoreRange();

    public void setScoreRange(String result);

    /**
     * No column here: ActiveObjects finds the objectives whose getConfStatus references this row.
     */
    @OneToMany(reverse = "getConfStatus")
    public ObjectiveMapping[] getObjectives();

    @OneToMany(reverse = "getConfStatus")
    public ObjectiveKeyResultMapping[] getKeyResults();
}
