/*
 * Describes one section of a report: a name and description, the user statuses it covers held as a
 * single string, a numeric chart type, a ProfileAttribute, a default attribute id and a link back
 * to its Report. Constants name its entity and columns, and it carries a company id and a
 * soft-delete flag.
 */
package com.lantetia.apps.persistence.entity.report;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;

public interface ReportSection extends Auditable {

    String ENTITY_NAME = "up_rep_section";
    String ID = "id";
    String NAME = "name";
    String DESCRIPTION = "description";
    String USER_STATUSES = "user_statuses";
    String CHART_TYPE = "chart_type";
    String DELETED = "deleted";
    String DEFAULT_ATTRIBUTE_ID = "default_attribute_id";
    String REPORT_ID = "report_id";
    String PROFILE_ATTRIBUTE_ID = "profile_attribute_id";
    /**
     * These are the chart type codes for getChartType: 0 selects a pie chart and 1 a bar chart.
     * They are the only two declared here.
     */
    Integer PIE_CHART = 0;
    Integer BAR_CHART = 1;
    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    String getName();

    String getDescription();

    void setId(Long id);

    void setName(String name);

    void setDescription(String description);

    String getUserStatuses();

    Integer getChartType();

    /**
     * This is the back-reference to the owning report. Report.MAPPED_REPORT_SECTION_PROPERTY names
     * this property.
     */
    Report getReport();

    ProfileAttribute getProfileAttribute();

    void setUserStatuses(String userStatuses);

    void setChartType(Integer chartType);

    void setReport(Report report);

    void setProfileAttribute(ProfileAttribute profileAttribute);

    void setDeleted(Boolean deleted);

    Boolean getDeleted();

    Integer getDefaultAttributeId();

    void setDefaultAttributeId(Integer defaultAttributeId);
}
