// Stand-in for the host's worklog store: worklogs in memory; each change keeps the issue's time spent and publishes the worklog and issue events.
package com.atlassian.jira.issue.worklog;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.worklog.DeletedWorklog;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.worklog.WorklogCreatedEvent;
import com.atlassian.jira.event.worklog.WorklogDeletedEvent;
import com.atlassian.jira.event.worklog.WorklogUpdatedEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * A concrete in-memory class here; Jira's WorklogManager is an interface backed by the database,
 * and its create, update and delete also take a new remaining estimate and a flag for dispatching
 * events, which these methods lack.
 */
@Component
public class WorklogManager {
	private final EventPublisher eventPublisher;
	private final AtomicLong ids = new AtomicLong(10000);
	private final List<Worklog> worklogs = new CopyOnWriteArrayList<>();
	private final List<DeletedWorklog> deleted = new CopyOnWriteArrayList<>();

	public WorklogManager(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public List<Worklog> getByIssue(Issue issue) {
		return worklogs.stream().filter(w -> w.getIssue().getId().equals(issue.getId())).collect(Collectors.toList());
	}

	/** Deletions at or after the given time (epoch milliseconds). */
	public List<DeletedWorklog> getWorklogsDeletedSince(Long sinceInMilliseconds) {
		long since = sinceInMilliseconds == null ? 0 : sinceInMilliseconds;
		return deleted.stream().filter(d -> d.getDeletionTime().getTime() >= since).collect(Collectors.toList());
	}

	public Worklog create(ApplicationUser author, MutableIssue issue, String comment, Date startDate, long timeSpentSeconds) {
		Worklog worklog = new Worklog(ids.getAndIncrement(), issue, author.getKey(), comment, startDate, timeSpentSeconds);
		worklogs.add(worklog);
		changed(issue);
		eventPublisher.publish(new WorklogCreatedEvent(worklog));
		eventPublisher.publish(new IssueEvent(issue, EventType.ISSUE_WORKLOGGED_ID, author));
		return worklog;
	}

	public void update(ApplicationUser author, Worklog worklog, String comment, Date startDate, long timeSpentSeconds) {
		worklog.update(author.getKey(), comment, startDate, timeSpentSeconds);
		changed(worklog.getIssue());
		eventPublisher.publish(new WorklogUpdatedEvent(worklog));
		eventPublisher.publish(new IssueEvent(worklog.getIssue(), EventType.ISSUE_WORKLOG_UPDATED_ID, author));
	}

	public void delete(ApplicationUser user, Worklog worklog) {
		if (worklogs.remove(worklog)) {
			deleted.add(new DeletedWorklog(worklog.getId(), new Date()));
			changed(worklog.getIssue());
			eventPublisher.publish(new WorklogDeletedEvent(worklog));
			eventPublisher.publish(new IssueEvent(worklog.getIssue(), EventType.ISSUE_WORKLOG_DELETED_ID, user));
		}
	}

	/** The issue's time spent is the sum of its worklogs. */
	private void changed(Issue issue) {
		if (issue instanceof MutableIssue) {
			List<Worklog> logs = getByIssue(issue);
			((MutableIssue) issue).setTimeSpent(logs.isEmpty() ? null : logs.stream().mapToLong(Worklog::getTimeSpent).sum());
		}
	}
}
