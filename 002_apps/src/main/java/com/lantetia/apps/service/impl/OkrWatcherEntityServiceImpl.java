/*
 * Tells the watcher feature whether a watched OKR item exists by looking it up by id within the
 * company. The lookup goes through the service matching the watcher type: key results through
 * KeyResultService, and objectives through ObjectiveService with a default converter config.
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

@Component
public class OkrWatcherEntityServiceImpl implements WatcherEntityService {

    private final ObjectiveService objectiveService;
    private final KeyResultService keyresultService;

    @Inject
    public OkrWatcherEntityServiceImpl(ObjectiveService objectiveService, KeyResultService keyresultService) {
        this.objectiveService = objectiveService;
        this.keyresultService = keyresultService;
    }

    @Override
    public boolean isEntityExists(Long companyId, Long entityId, Integer type) {
        if (type == Constants.WATCHER_TYPE_KR) {
            Optional<KeyResult> keyResult = keyresultService.findById(companyId, entityId);

            return keyResult.isPresent();

        } else if (type == Constants.WATCHER_TYPE_OBJECTIVE) {
            Optional<Objective> objective = objectiveService.findByObjectiveId(companyId, entityId, new ObjectiveConverterConfig());

            return objective.isPresent();

        }
        // Any type other than the key-result and objective constants counts as not existing, so an
        // unknown type never reports true.
        return false;
    }
}
