/*
 * Describes a history revision with its company, creation time and creator, and uses constants to
 * name the up_history_rev table and its columns.
 */
package com.lantetia.apps.persistence.entity.history;

import com.lantetia.apps.util.DateFormatter;

import java.util.Date;

public interface HistoryRevision {
    String ENTITY_NAME = "up_history_rev";

    String ID = "id";

    String CREATED = "created";

    String CREATED_BY = "created_by";

    String HISTORY_REVISION_ID = "history_revision_id";

    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    /**
     * Only a getter is declared for the id, so implementers decide how it gets assigned.
     */
    Long getId();

    Date getCreated();

    void setCreated(Date created);

    Long getCreatedBy();

    void setCreatedBy(Long createdBy);

    /**
     * Passes getCreated() to DateFormatter.formatCompleteDate, so callers get a display string
     * without formatting the date themselves.
     */
    default String getDisplayDate() {
        return DateFormatter.formatCompleteDate(this.getCreated());
    }
}
