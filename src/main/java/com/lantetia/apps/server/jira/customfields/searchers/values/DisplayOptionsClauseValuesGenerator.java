/*
 * Supplies JQL autocomplete suggestions for an option-based field: every configured option's
 * display text, the second element of its pair, becomes one result.
 */
package com.lantetia.apps.server.jira.customfields.searchers.values;

import com.lantetia.apps.server.jira.customfields.config.Options;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.util.Pair;

/**
 * Suggests valid options to the user using JQL auto complete.
 */
public class DisplayOptionsClauseValuesGenerator<T> implements ClauseValuesGenerator {
    private final Options<T> options;

    public DisplayOptionsClauseValuesGenerator(final Options<T> options) {
        this.options = options;
    }

    public Results getPossibleValues(final ApplicationUser searcher, final String jqlClauseName, final String valuePrefix, final int maxNumResults) {
        // Every configured option is suggested
        final List<Result> results = new ArrayList<>();
        for (Pair<T,String> opt: options.getOptions()) {
            // The prefix and limit arguments are not read, so the number of results always equals
            // the number of options.
            final Result r = new Result(opt.getSecond());
            results.add(r);
        }
        return new Results(results);
    }
}
