/*
 * Tells the watcher feature whether a watched OKR entity still exists. isEntityExists chooses the
 * key-result or objective lookup by comparing the type with the watcher constants. It returns
 * whether that lookup found a row.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.watcher.WatcherEntityService;
import com.lantetia.apps.util.Constants;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Data access implementation class for Watcher.
 *
 */

@Component
public class OkrWatcherEntityServiceImpl implements WatcherEntityService{

	private final ObjectiveService objectiveService;
	private final KeyResultService keyresultService;

	@Inject
	public OkrWatcherEntityServiceImpl(ObjectiveService objectiveService,KeyResultService keyresultService) {
		this.objectiveService = objectiveService;
		this.keyresultService = keyresultService;
	}


	@Override
	public boolean isEntityExists(Long companyId, Long entityId,Integer type) {
		// The key-result type is checked first. A type that matches neither constant returns false
		// without any lookup.
		if(type == Constants.WATCHER_TYPE_KR) {
			Optional<KeyResult> keyResult = keyresultService.findById(companyId, entityId);
			return keyResult.isPresent();
		}else if(type == Constants.WATCHER_TYPE_OBJECTIVE) {
			// A plain ObjectiveConverterConfig is enough because only the presence of the
			// objective is used.
			Optional<Objective> objective = objectiveService.findByObjectiveId(companyId, entityId, new ObjectiveConverterConfig());
			return objective.isPresent();
		}
		
		return false;
	}

}
