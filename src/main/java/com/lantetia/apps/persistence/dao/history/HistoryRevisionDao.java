/*
 * Declares creating a history revision record, taking only the company id.
 */
package com.lantetia.apps.persistence.dao.history;

import com.lantetia.apps.persistence.entity.history.HistoryRevision;

public interface HistoryRevisionDao<T extends HistoryRevision> {

	HistoryRevision create(Long companyId);
	
}
