/*
 * Holds one history-revision context per thread. getInstance creates it lazily and returns the
 * same instance on that thread until removeHistoryRevThreadLocalContext clears it or
 * setHistoryRevThreadLocalContext replaces it with an empty one. Inside a context,
 * getHistoryRevision caches a revision obtained from the HistoryRevisionDao bean, and the item
 * list gathers entities that callers add and later test for.
 */
package com.lantetia.apps.util.history;

import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.entity.history.HistoryEntity;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.util.BeanUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryRevisionContext {

	private static Logger logger = LoggerFactory.getLogger(HistoryRevisionContext.class);
	
	private static ThreadLocal<HistoryRevisionContext> historyRevThreadLocalContext = new ThreadLocal<HistoryRevisionContext>();
	
	HistoryRevision historyRevision;
	List<HistoryEntity> historyRevisionItems;
	
	private HistoryRevisionContext() {
		
	}

	public HistoryRevision getHistoryRevision(Long companyId) {
		
		// A new revision is created when none is cached, when the cached one has no id, or when a
		// non-null companyId differs from the cached company. For example, with company 5 cached,
		// a call with 7 replaces it, while a call with null returns the cached revision.
		if(historyRevision == null || historyRevision.getId() == null || (companyId != null && !companyId.equals(historyRevision.getCompanyId()))) {
			historyRevision = BeanUtil.getBean(HistoryRevisionDao.class).create(companyId);
		}
		
		return historyRevision;
	}

	public List<HistoryEntity> getHistoryRevisionItems() {
		return historyRevisionItems;
	}

	/**
	 * The list is created on the first add, so getHistoryRevisionItems returns null until then,
	 * and duplicates are not filtered.
	 */
	public void addHistoryRevisionItems(HistoryEntity entity) {
		if(historyRevisionItems == null) {
			historyRevisionItems = new ArrayList<HistoryEntity>();
		}
		historyRevisionItems.add(entity);
	}

	public boolean hasHistoryRevisionItem(HistoryEntity entity) {
		if(historyRevisionItems != null)	{
			// Membership relies on HistoryEntity's equals.
			return historyRevisionItems.contains(entity);
		}
		return false;
	}

	public static HistoryRevisionContext getInstance() {
		if(historyRevThreadLocalContext.get() == null) {
			logger.debug("HistoryRevisionContext.getInstance, no revision context found creating one");
			historyRevThreadLocalContext.set(new HistoryRevisionContext());
		}
		return historyRevThreadLocalContext.get();
	}
	
	public static void setHistoryRevThreadLocalContext() {
		logger.debug("HistoryRevisionContext.setHistoryRevThreadLocalContext, create new local");
		historyRevThreadLocalContext.set(new HistoryRevisionContext());
	}
	
	public static void removeHistoryRevThreadLocalContext() {
		logger.debug("HistoryRevisionContext.removeHistoryRevThreadLocalContext, remove local");
		historyRevThreadLocalContext.remove();
	}

}
