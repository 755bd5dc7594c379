/*
 * Active Objects maps this interface to the up_projects table and generates its getters and
 * setters at runtime. Because of @Preload, every column is read when a row is loaded.
 */
package com.lantetia.apps.server.persistence.entity.project;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("up_projects")
public interface ProjectEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	/**
	 * The database rejects a null value and allows only one row per Jira project id.
	 */
	@NotNull
	@Unique
	@Accessor("jira_project_id")
	public Long getJiraProjectId();
	@Mutator("jira_project_id")
	public void setJiraProjectId(Long projectId);

	/**
	 * The column is nullable, so a row can hold true, false or no value at all.
	 */
	@Accessor("is_profile_published")
	public Boolean getIsProfilePublished();
	@Mutator("is_profile_published")
	public void setIsProfilePublished(Boolean yes);
}
