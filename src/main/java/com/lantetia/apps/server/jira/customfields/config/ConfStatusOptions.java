/*
 * Builds the fixed list of confidence-status choices, each pairing the enum's integer type with
 * its label, and finds a choice by its label. The list is filled on demand by getOptions, so get
 * only finds entries after getOptions has run at least once.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.lantetia.apps.enums.ConfidenceStatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class ConfStatusOptions implements Options<Integer> {

    private final List<Pair<Integer, String>> options = new ArrayList<>();

    @Override
    public List<Pair<Integer, String>> getOptions() {
        // When the shared list is found empty, it is filled under its own lock, keeping the order
        // added from NOT_AVAILABLE to NOT_APPLICABLE.
        if (options.isEmpty()) {
            synchronized (options) {
                options.add(Pair.of(ConfidenceStatusEnum.NOT_AVAILABLE.getType(), ConfidenceStatusEnum.NOT_AVAILABLE.getLabel()));
                options.add(Pair.of(ConfidenceStatusEnum.AT_RISK.getType(), ConfidenceStatusEnum.AT_RISK.getLabel()));
                options.add(Pair.of(ConfidenceStatusEnum.LAGGING.getType(), ConfidenceStatusEnum.LAGGING.getLabel()));
                options.add(Pair.of(ConfidenceStatusEnum.ON_TRACK.getType(), ConfidenceStatusEnum.ON_TRACK.getLabel()));
                options.add(Pair.of(ConfidenceStatusEnum.NOT_APPLICABLE.getType(), ConfidenceStatusEnum.NOT_APPLICABLE.getLabel()));
            }
        }
        return options;
    }

    @Override
    public Pair<Integer, String> get(String value) {
        for (Pair<Integer, String> opt : options) {
            if (opt.getSecond().equals(value)) {
                return opt;
            }
        }
        return null;
    }
}
