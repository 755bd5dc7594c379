/*
 * Supplies the six objective-cycle status choices as pairs of the enum's long status code and its
 * status label, and looks one up by label. getOptions adds the entries on demand; get walks
 * whatever the list holds at that moment and returns null when no label matches exactly.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class CycleStatusOptions implements Options<Long> {

    private final List<Pair<Long, String>> options = new ArrayList<>();

    @Override
    public List<Pair<Long, String>> getOptions() {
        // On an empty list, adds one pair per status under the list's lock, in order from SCHEDULE
        // to ARCHIVED.
        if (options.isEmpty()) {
            synchronized (options) {
                options.add(Pair.of(ObjectiveCycleStatusEnum.SCHEDULE.getStatus(), ObjectiveCycleStatusEnum.SCHEDULE.getStatusLabel()));
                options.add(Pair.of(ObjectiveCycleStatusEnum.ACTIVE.getStatus(), ObjectiveCycleStatusEnum.ACTIVE.getStatusLabel()));
                options.add(Pair.of(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus(), ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatusLabel()));
                options.add(Pair.of(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus(), ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatusLabel()));
                options.add(Pair.of(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus(), ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatusLabel()));
                options.add(Pair.of(ObjectiveCycleStatusEnum.ARCHIVED.getStatus(), ObjectiveCycleStatusEnum.ARCHIVED.getStatusLabel()));
            }
        }
        return options;
    }

    @Override
    public Pair<Long, String> get(String value) {
        for (Pair<Long, String> opt : options) {
            // Matching is exact and case-sensitive on the label, not on the numeric status.
            if (opt.getSecond().equals(value)) {
                return opt;
            }
        }
        return null;
    }
}
