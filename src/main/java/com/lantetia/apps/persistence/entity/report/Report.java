/*
 * Describes a report as getters and setters over an id, company id, name, description and
 * soft-delete flag, plus the set of sections it contains.
 */
package com.lantetia.apps.persistence.entity.report;

import com.lantetia.apps.persistence.entity.Auditable;

import java.util.Set;

public interface Report extends Auditable {

    String ENTITY_NAME = "up_reports";
    String ID = "id";
    String COMPANY_ID = "company_id";
    String NAME = "name";
    String DESCRIPTION = "description";
    String DELETED = "deleted";
    /**
     * Its value, "report", matches the bean property behind ReportSection.getReport, which is the
     * section's link back to its report.
     */
    String MAPPED_REPORT_SECTION_PROPERTY = "report";

    Long getId();

    Long getCompanyId();

    String getName();

    String getDescription();

    Boolean getDeleted();

    void setId(Long id);

    void setCompanyId(Long companyId);

    void setName(String name);

    void setDescription(String description);

    void setDeleted(Boolean deleted);

    Set<? extends ReportSection> getReportSections();

    /**
     * The getter returns a wildcard set, so a set read from it cannot be passed back here without
     * a cast.
     */
    void setReportSections(Set<ReportSection> users);
}
