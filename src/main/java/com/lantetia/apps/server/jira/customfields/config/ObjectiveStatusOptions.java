/*
 * Provides the eight objective status choices, each a pair of the enum's long status code and its
 * status label, and resolves a label back to its pair. Both methods share the one list: getOptions
 * fills it when it is found empty, and get searches only what has been added, returning null
 * otherwise.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.lantetia.apps.enums.ObjectiveStatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveStatusOptions implements Options<Long> {

    private final List<Pair<Long, String>> options = new ArrayList<>();

    @Override
    public List<Pair<Long, String>> getOptions() {
        if (options.isEmpty()) {
            // Adds entries under the list's lock in this fixed order, which is the order callers
            // receive, starting with READY and ending with CARRIED_FORWARD.
            synchronized (options) {
                options.add(Pair.of(ObjectiveStatusEnum.READY.getStatus(), ObjectiveStatusEnum.READY.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.IN_PROGRESS.getStatus(), ObjectiveStatusEnum.IN_PROGRESS.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.SCHEDULED.getStatus(), ObjectiveStatusEnum.SCHEDULED.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.CLOSED.getStatus(), ObjectiveStatusEnum.CLOSED.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.ABANDONED.getStatus(), ObjectiveStatusEnum.ABANDONED.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus(), ObjectiveStatusEnum.READY_FOR_GRADING.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus(), ObjectiveStatusEnum.READY_TO_CLOSE.getStatusLabel()));
                options.add(Pair.of(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus(), ObjectiveStatusEnum.CARRIED_FORWARD.getStatusLabel()));
            }
        }

        return options;
    }

    @Override
    public Pair<Long, String> get(String value) {
        for (Pair<Long, String> opt : options) {
            // Exact label equality picks the first matching pair; the long code is never compared.
            if (opt.getSecond().equals(value)) {
                return opt;
            }
        }
        return null;
    }
}
