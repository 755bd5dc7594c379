// Stand-in for the host's issue store: issues in memory (ids from 10000, keys PROJECT-n); changes publish IssueEvent.
package com.atlassian.jira.issue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class IssueManager {
	private final EventPublisher eventPublisher;
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, MutableIssue> issues = new ConcurrentSkipListMap<>();
	private final Map<Long, AtomicLong> numbers = new ConcurrentHashMap<>();

	public IssueManager(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public MutableIssue getIssueObject(Long id) {
		return id == null ? null : issues.get(id);
	}

	public MutableIssue getIssueObject(String key) {
		return key == null ? null
				: issues.values().stream().filter(i -> i.getKey().equalsIgnoreCase(key.trim())).findFirst().orElse(null);
	}

	/** The issues of the ids that exist, in the order of the ids. */
	public List<Issue> getIssueObjects(Collection<Long> ids) {
		List<Issue> found = new ArrayList<>();
		if (ids != null) {
			ids.stream().map(issues::get).filter(Objects::nonNull).forEach(found::add);
		}
		return found;
	}

	/** Every issue, in id order. */
	public List<Issue> getAllIssues() {
		return new ArrayList<>(issues.values());
	}

	/** Creates an issue (a sub-task when parentId is given) and publishes ISSUE_CREATED. */
	public MutableIssue createIssue(ApplicationUser reporter, Project project, IssueType type, String summary, Long parentId) {
		long number = numbers.computeIfAbsent(project.getId(), p -> new AtomicLong()).incrementAndGet();
		MutableIssue issue = new MutableIssue(ids.getAndIncrement(), project.getKey() + "-" + number, project.getId(), parentId,
				type, summary, reporter);
		issues.put(issue.getId(), issue);
		MutableIssue parent = getIssueObject(parentId);
		if (parent != null) {
			synchronized (parent.subTasks) {
				parent.subTasks.add(issue);
			}
		}
		eventPublisher.publish(new IssueEvent(issue, EventType.ISSUE_CREATED_ID, reporter));
		return issue;
	}

	/** Announces a change made on the issue's setters: publishes an IssueEvent of the given EventType id. */
	public void updateIssue(ApplicationUser user, MutableIssue issue, Long eventTypeId) {
		// Setters already changed the stored object, so only the event goes out; Jira's
		// updateIssue also stores the changes and returns the issue.
		eventPublisher.publish(new IssueEvent(issue, eventTypeId, user));
	}

	/** Removes the issue (and its sub-tasks) and publishes ISSUE_DELETED for each. */
	public void deleteIssue(ApplicationUser user, Issue issue) {
		MutableIssue removed = issues.remove(issue.getId());
		if (removed == null) {
			return;
		}
		removed.getSubTaskObjects().forEach(sub -> deleteIssue(user, sub));
		MutableIssue parent = getIssueObject(removed.getParentId());
		if (parent != null) {
			synchronized (parent.subTasks) {
				parent.subTasks.remove(removed);
			}
		}
		eventPublisher.publish(new IssueEvent(removed, EventType.ISSUE_DELETED_ID, user));
	}
}
