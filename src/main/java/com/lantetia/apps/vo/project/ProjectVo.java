/*
 * Plain value-object form of the Project interface: each overriding getter and setter reads or
 * writes one field, and audit data comes from AuditableVo.
 */
package com.lantetia.apps.vo.project;

import com.lantetia.apps.persistence.entity.project.Project;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of Project: a Jira project known to the app and whether its profile is
 * published.
 */
public class ProjectVo extends AuditableVo implements Project {
	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * Id of the project on the Jira side, kept as a field separate from id.
	 */
	private Long jiraProjectId;

	private Long companyId;

	/**
	 * Boxed, so null means unset, which is not the same as false.
	 */
	private Boolean isProfilePublished;

	public ProjectVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getJiraProjectId() {
		return jiraProjectId;
	}

	@Override
	public void setJiraProjectId(Long jiraProjectId) {
		this.jiraProjectId = jiraProjectId;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public Boolean getIsProfilePublished() {
		return isProfilePublished;
	}

	@Override
	public void setIsProfilePublished(Boolean isProfilePublished) {
		this.isProfilePublished = isProfilePublished;
	}
}
