// Stand-in for the host's comment store: comments per issue in memory; a user sees the comments of issues whose project they may browse.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Comments live in memory per issue id, in creation order, with ids from 10000. getCommentsForUser
 * returns all or none by BROWSE_PROJECTS, unlike Jira, which also filters each comment's
 * visibility level.
 */
@Component
public class CommentManager {
	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, List<Comment>> comments = new ConcurrentHashMap<>();

	public CommentManager(PermissionManager permissionManager, ProjectManager projectManager) {
		this.permissionManager = permissionManager;
		this.projectManager = projectManager;
	}

	public Comment create(Issue issue, ApplicationUser author, String body) {
		Comment comment = new Comment(ids.getAndIncrement(), issue, author, body, new Date());
		comments.computeIfAbsent(issue.getId(), i -> new CopyOnWriteArrayList<>()).add(comment);
		return comment;
	}

	public Comment getLastComment(Issue issue) {
		List<Comment> list = comments.getOrDefault(issue.getId(), List.of());
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
		boolean visible = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
				projectManager.getProjectObj(issue.getProjectId()), user);
		return visible ? new ArrayList<>(comments.getOrDefault(issue.getId(), List.of())) : new ArrayList<>();
	}
}
