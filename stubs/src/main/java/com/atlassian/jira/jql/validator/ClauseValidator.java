// Stand-in for the host's JQL clause validator.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;

public interface ClauseValidator {
	MessageSet validate(ApplicationUser searcher, TerminalClause terminalClause);
}
