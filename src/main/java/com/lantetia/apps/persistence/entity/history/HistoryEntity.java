/*
 * Declares a history entry: an action and a value string attached to one HistoryRevision, plus its
 * own id.
 */
package com.lantetia.apps.persistence.entity.history;

public interface HistoryEntity {

    HistoryRevision getHistoryRevision();

    void setHistoryRevision(HistoryRevision historyRevision);

    String getValue();

    void setValue(String value);

    String getAction();

    void setAction(String action);

    Long getId();

    void setId(Long id);
}
