/*
 * Answers whether a team still has team-level objectives, by asking ObjectiveService for a count
 * filtered to the OBJECTIVE_TEAM type only. Spring picks it up as one TeamDeleteValidator.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.TeamDeleteValidator;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validation for the objectives if any exist then team will not be deleted.
 *
 */
@Component
public class ObjectiveTeamDeleteValidator implements TeamDeleteValidator {

    private final ObjectiveService objectiveService;

    @Inject
    public ObjectiveTeamDeleteValidator(final ObjectiveService objectiveService) {
        this.objectiveService = objectiveService;
    }

    @Override
    public Boolean validate(final Long companyId, final Long teamId) {
        Boolean result = Boolean.FALSE;
        List<Long> objTypeIds = new ArrayList<>();
        objTypeIds.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
        Long count = objectiveService.findTeamAssociatedCount(companyId, teamId, objTypeIds);
        // A count of 0 returns FALSE, and any positive count returns TRUE. Objectives of other
        // types linked to the team are not counted.
        if (count > 0) {
            result = Boolean.TRUE;
        }
        return result;
    }
}
