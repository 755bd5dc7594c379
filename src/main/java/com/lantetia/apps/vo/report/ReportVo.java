/*
 * Represents a report as a mutable value object implementing Report, with id, company id, name,
 * description, deleted flag and a set of sections. The constructors chain into the five-argument
 * one and fill missing values with null. populate copies the five scalar fields from any Report
 * but not its sections. The section set is stored and returned as the same reference.
 */
package com.lantetia.apps.vo.report;

import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.persistence.entity.report.ReportSection;

import java.util.Date;
import java.util.Set;

public class ReportVo implements Report {

  private static final long serialVersionUID = 8110324163354851185L;
  public static final String UI_PARAM_NAME = "name";
  public static final String UI_PARAM_DESCRIPTION = "description";

  private Long id;
  private Long companyId;
  private String name;
  private String description;
  private Boolean deleted;

  /**
   * Declared with a wildcard so that getReportSections can expose any ReportSection subtype, while
   * the setter only accepts a Set of ReportSection.
   */
  private Set<? extends ReportSection> reportSections;

  public ReportVo() {
  }



  public ReportVo(Long id, Long companyId, String name, String description, Boolean deleted) {
    this.id = id;
    this.companyId = companyId;
    this.name = name;
    this.description = description;
    this.deleted = deleted;
  }

  /**
   * Chains with a null id, so getId returns null until setId is called.
   */
  public ReportVo(Long companyId, String name, String description, Boolean deleted) {
    this(null, companyId, name, description, deleted);
  }

  /**
   * Builds an id-only stub with a null name, description and deleted flag, as ReportSectionVo
   * uses.
   */
  public ReportVo(Long id, Long companyId) {
    this(id, companyId, null, null, null);
  }

  public static ReportVo populate(Report report) {
    // Dereferences report directly, so a null argument throws NullPointerException; sections are
    // not copied and stay null.
    return new ReportVo(report.getId(), report.getCompanyId(), report.getName(),
        report.getDescription(), report.getDeleted());
  }

  public Long getId() {
    return id;
  }

  public Long getCompanyId() {
    return companyId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }


  public void setId(Long id) {
    this.id = id;
  }

  public void setCompanyId(Long companyId) {
    this.companyId = companyId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getDeleted() {
    return deleted;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  // Audit fields are not tracked on this value object.
  public String getCreatedBy() {
    return null;
  }

  public void setCreatedBy(String user) {

  }

  public Date getCreated() {
    return null;
  }

  public void setCreated(Date created) {

  }

  public String getModifiedBy() {
    return null;
  }

  public void setModifiedBy(String user) {

  }

  public Date getModified() {
    return null;
  }

  public void setModified(Date modified) {

  }

  public Set<? extends ReportSection> getReportSections() {
    return reportSections;
  }

  public void setReportSections(Set<ReportSection> sections) {
    this.reportSections = sections;
  }

}
