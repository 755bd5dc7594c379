/*
 * Declares company-scoped storage of report sections and the chart queries built on them. Sections
 * are listed per report, found by ID alone or by ID within a report, and checked for duplicate
 * names.
 */
package com.lantetia.apps.persistence.dao.report;

import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.vo.report.ReportSectionChartVo;
import com.lantetia.apps.vo.report.ReportSectionVo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface ReportSectionDao<T extends ReportSection> {

    List<T> findAll(Long companyId, Long reportId);

    T create(Long companyId, ReportSectionVo reportSectionVo);

    T update(Long companyId, ReportSectionVo reportSectionVo);

    Optional<T> findById(Long companyId, Long sectionId);

    Optional<T> findByReportIdAndId(Long companyId, Long sectionId, Long reportId);

    boolean checkDuplicateByName(Long companyId, Long reportId, Long sectionId, String name);

    /**
     * The four chart queries share one shape: a report ID, a set of attribute IDs, then the
     * company ID. They are split by attribute kind: select, date picker, line text and user
     * picker.
     */
    List<ReportSectionChartVo> getSelectChartData(Long reportId, Set<Integer> attributeIds, Long companyId);
    
    List<ReportSectionChartVo> getDatePickerChartData(Long reportId, Set<Integer> attributeIds, Long companyId);

    List<ReportSectionChartVo> getLineTextChartData(Long reportId, Set<Integer> attributeIds, Long companyId);

    List<ReportSectionChartVo> getUserPickerChartData(Long reportId, Set<Integer> attributeIds, Long companyId);

    /**
     * Unlike the chart queries, this method takes companyId second and the attribute IDs last, so
     * callers must not copy their argument order.
     */
    Long getUnspecifiedUserCount(Long reportId, Long companyId, Set<Integer> attributeIds);
}
