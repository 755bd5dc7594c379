/*
 * Represents one report section as a mutable value object implementing ReportSection, with text
 * fields, a chart type, a deleted flag, and links to its report and profile attribute. The linked
 * objects are usually held as id-based stubs: populate and the id-based constructor build a
 * ReportVo and a ProfileAttributeVo from ids. setReport and the entity setter for the attribute
 * convert their arguments through the matching populate methods. The audit getters always return
 * null and their setters discard values, so audit data never survives a round trip through this
 * class.
 */
package com.lantetia.apps.vo.report;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class ReportSectionVo implements ReportSection {

  private static final long serialVersionUID = -1196684358706235546L;
  public static final String UI_PARAM_NAME = "name";
  public static final String UI_PARAM_DESCRIPTION = "description";
  public static final String UI_PARAM_USER_STATUSES = "userStatuses";
  public static final String UI_PARAM_CHART_TYPE = "chartType";
  public static final String UI_PARAM_ATTRIBUTE = "attribute";
  private Long id;
  private String name;
  private String description;
  private String userStatuses;
  private Integer chartType;
  private Boolean deleted;
  private ReportVo report;
  private ProfileAttributeVo profileAttribute;
  /**
   * Copied by populate through its setter, since neither constructor takes it.
   */
  private Integer defaultAttributeId;
  /**
   * No constructor or populate sets it; only setCompanyId assigns it.
   */
  private Long companyId;

  public ReportSectionVo() {}

  /**
   * Stores the passed report and attribute objects as given, without reducing them to stubs;
   * defaultAttributeId and companyId stay null.
   */
  public ReportSectionVo(Long id, String name, String description, String userStatuses,
      Integer chartType, Boolean deleted, ReportVo report, ProfileAttributeVo profileAttribute) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.userStatuses = userStatuses;
    this.chartType = chartType;
    this.deleted = deleted;
    this.report = report;
    this.profileAttribute = profileAttribute;
  }

  /**
   * Builds a section whose report and profile attribute carry only their ids, without a company id.
   */
  public ReportSectionVo(Long id, String name, String description, String userStatuses,
      Integer chartType, Boolean deleted, Long reportId, Long profileAttributeId) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.userStatuses = userStatuses;
    this.chartType = chartType;
    this.deleted = deleted;
    // The report stub gets this id with a null company id.
    this.report = reportId != null ? new ReportVo(reportId, null) : null;
    Long companyId = null;
    this.profileAttribute =
        profileAttributeId != null ? new ProfileAttributeVo(profileAttributeId, companyId) : null;
  }

  public static ReportSectionVo populate(ReportSection section) {
    ProfileAttributeVo attribute = null;
    // Builds the attribute stub only when both the link and its id are non-null, so a linked
    // attribute without an id ends up as null.
    if (section.getProfileAttribute() != null && section.getProfileAttribute().getId() != null) {
      attribute = new ProfileAttributeVo(section.getProfileAttribute().getId(),
          section.getProfileAttribute().getCompanyId());
    }
    ReportVo report = null;
    // The same rule applies to the report, which keeps its id and company id but drops its name,
    // description and deleted flag.
    if (section.getReport() != null && section.getReport().getId() != null) {
      report = new ReportVo(section.getReport().getId(), section.getReport().getCompanyId());
    }
    ReportSectionVo reportSectionVo = new ReportSectionVo(section.getId(), section.getName(),
        section.getDescription(), section.getUserStatuses(), section.getChartType(),
        section.getDeleted(), report, attribute);
    // Applied after construction because neither constructor accepts a default attribute id. The
    // section's own companyId is not copied and stays null.
    reportSectionVo.setDefaultAttributeId(section.getDefaultAttributeId());
    return reportSectionVo;
  }

  /**
   * @return companyId
   */
  public Long getCompanyId() {
    return companyId;
  }

  /**
   * @param companyId the company id to set
   */
  public void setCompanyId(Long companyId) {
    this.companyId = companyId;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getUserStatuses() {
    return userStatuses;
  }

  public Integer getChartType() {
    return chartType;
  }

  public Boolean getDeleted() {
    return deleted;
  }

  public ReportVo getReport() {
    return report;
  }

  public ProfileAttributeVo getProfileAttribute() {
    return profileAttribute;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setUserStatuses(String userStatuses) {
    this.userStatuses = userStatuses;
  }

  public void setChartType(Integer chartType) {
    this.chartType = chartType;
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

  /**
   * ReportVo.populate calls getId on its argument, so a null report throws NullPointerException
   * instead of clearing the link.
   */
  public void setReport(Report report) {
    this.report = ReportVo.populate(report);

  }

  /**
   * Jackson ignores this entity overload, so JSON binding for "profileAttribute" uses only the
   * ProfileAttributeVo setter below and avoids conflicting setter definitions.
   */
  @JsonIgnore
  public void setProfileAttribute(ProfileAttribute profileAttribute) {
    this.profileAttribute = ProfileAttributeVo.populate(profileAttribute);
  }

  @JsonProperty("profileAttribute")
  public void setProfileAttribute(ProfileAttributeVo profileAttribute) {
    this.profileAttribute = profileAttribute;
  }

  @Override
  public Integer getDefaultAttributeId() {
    return defaultAttributeId;
  }

  @Override
  public void setDefaultAttributeId(Integer defaultAttributeId) {
    this.defaultAttributeId = defaultAttributeId;
  }

}
