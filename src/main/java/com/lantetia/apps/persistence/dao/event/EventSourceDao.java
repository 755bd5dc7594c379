/*
 * Declares company-scoped event source storage on top of BaseDao. Lookup by component id returns
 * an Optional rather than a bare entity.
 */
package com.lantetia.apps.persistence.dao.event;

import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.List;
import java.util.Optional;

public interface EventSourceDao<T extends EventSource> extends BaseDao {
	
	T create(Long companyId, EventSourceVo eventSourceVo);

	List<EventSource> findAll(Long companyId);
	
	Optional<EventSource> findByComponentId(Long companyId, String id);

}
