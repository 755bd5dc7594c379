/*
 * Immutable pair of a company id and an IssueEvent, used as the source of the issue events. Both
 * values are set only by the constructor, and there are no setters.
 */
package com.lantetia.apps.event;

import com.lantetia.apps.vo.jira.IssueEvent;

public class IssueEventSource {
    private Long companyId;
    private IssueEvent issueEvent;

    public IssueEventSource(Long companyId, IssueEvent issueEvent) {
        this.companyId = companyId;
        this.issueEvent = issueEvent;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public IssueEvent getIssueEvent() {
        return issueEvent;
    }
}
