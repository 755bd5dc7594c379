/*
 * Lists the three objective levels (user, team, company) as pairs of the enum's long type and a
 * display name, with lookup by that name. getOptions must run before get, since get only scans the
 * list already filled.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class LevelOptions implements Options<Long> {

    private final List<Pair<Long, String>> options = new ArrayList<>();

    @Override
    public List<Pair<Long, String>> getOptions() {
        if (options.isEmpty()) {
            synchronized (options) {
                // Each display name comes from Common.getObjLevelDisplayName, with the level type
                // as the middle argument and null for the other two.
                options.add(Pair.of(ObjectiveTypeEnum.OBJECTIVE_USER.getType(), Common.getObjLevelDisplayName(null, ObjectiveTypeEnum.OBJECTIVE_USER.getType(), null)));
                options.add(Pair.of(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType(), Common.getObjLevelDisplayName(null, ObjectiveTypeEnum.OBJECTIVE_TEAM.getType(), null)));
                options.add(Pair.of(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType(), Common.getObjLevelDisplayName(null, ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType(), null)));
            }
        }

        return options;
    }

    @Override
    public Pair<Long, String> get(String value) {
        for (Pair<Long, String> opt : options) {
            // Compares against the stored display name, so the name passed must match it character
            // for character.
            if (opt.getSecond().equals(value)) {
                return opt;
            }
        }
        return null;
    }
}
