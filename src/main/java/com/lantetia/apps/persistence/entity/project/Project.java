/*
 * Links a project record to a jira_project_id and a company, with a profile-published flag and
 * audit fields, and uses constants to name the up_projects table and its columns.
 */
package com.lantetia.apps.persistence.entity.project;

import com.lantetia.apps.persistence.entity.Auditable;

public interface Project extends Auditable {

    String ENTITY_NAME = "up_projects";

    String ID = "id";
    String JIRA_PROJECT_ID = "jira_project_id";
    String IS_PROFILE_PUBLISHED = "is_profile_published";
    String COMPANY_ID = "company_id";

    Long getId();

    Long getJiraProjectId();

    Long getCompanyId();

    void setId(Long id);

    void setJiraProjectId(Long jiraProjectId);

    void setCompanyId(Long companyId);

    /**
     * The flag is a boxed Boolean, so it can be null as well as true or false.
     */
    Boolean getIsProfilePublished();

    void setIsProfilePublished(Boolean isProfilePublished);
}
