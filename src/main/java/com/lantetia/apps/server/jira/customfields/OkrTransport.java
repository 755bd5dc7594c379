/*
 * Defines a read-only view of one objective that the custom field stores, displays and sorts. It
 * exposes raw values, display labels, the selected attribute and a visibility flag, and its
 * natural order comes from Comparable.
 */
package com.lantetia.apps.server.jira.customfields;

import java.util.Date;

public interface OkrTransport extends Comparable<OkrTransport> {
    Long getId();

    String getTitle();

    Long getType();

    String getTypeDisplay();

    Date getStartDate();

    Date getDueDate();

    Double getProgress();

    Long getStatus();

    String getStatusDisplay();

    Double getConfScore();

    Integer getConfStatus();

    String getConfStatusDisplay();

    Long getCycleId();

    String getCycleName();

    Long getCycleStatus();

    String getCycleStatusDisplay();

    String getSelectedAttribute();

    boolean isVisible();
}
