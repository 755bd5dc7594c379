/*
 * Declares creation, listing and lookup of a company's event sources, each call scoped by company
 * id.
 */
package com.lantetia.apps.service.event;

import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.List;
import java.util.Optional;

public interface EventSourceService {
	ServiceResponse<EventSource> create(Long companyId, EventSourceVo eventSourceVo);

	List<EventSource> findAll(Long companyId);

	/**
	 * Looks up one event source by its component id within the company.
	 */
	Optional<EventSource> findByComponentId(Long companyId, String componentId);
}
