// Stand-in for the host's project store: projects in memory (ids from 10000).
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class ProjectManager {
	private final AtomicLong ids = new AtomicLong(10000);
	private final Map<Long, Project> projects = new ConcurrentSkipListMap<>();

	public Project getProjectObj(Long id) {
		return id == null ? null : projects.get(id);
	}

	public Project getProjectByCurrentKey(String key) {
		// This ignores case; Jira's getProjectByCurrentKey matches case exactly, and
		// getProjectByCurrentKeyIgnoreCase is the one that ignores it.
		return projects.values().stream().filter(p -> p.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	public List<Project> getProjects() {
		return new ArrayList<>(projects.values());
	}

	/** Adds a project; the key is stored in upper case. */
	public Project createProject(String key, String name, ApplicationUser lead) {
		Project project = new Project(ids.getAndIncrement(), key.toUpperCase(), name, lead);
		projects.put(project.getId(), project);
		return project;
	}
}
