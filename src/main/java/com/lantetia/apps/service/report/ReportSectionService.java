/*
 * Declares the report-section operations, each scoped by a company id. Lookups return plain lists
 * or Optionals. Writes and chart requests return a ServiceResponse that carries either errors or
 * the resulting instance.
 */
package com.lantetia.apps.service.report;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.report.ChartResponseWrapper;
import com.lantetia.apps.vo.report.ReportSectionVo;

import java.util.List;
import java.util.Optional;

public interface ReportSectionService {

    List<ReportSection> findAll(final Long companyId,
                                final Long reportId);

    /**
     * Creates a section without taking a user; in ReportSectionServiceImpl this overload runs
     * validation but skips the admin check.
     */
    ServiceResponse<ReportSection> create(final Long companyId,
                                          final ReportSectionVo reportSectionVo);

    /**
     * Takes the logged-in user as well; ReportSectionServiceImpl refuses non-admins before
     * delegating to the overload above.
     */
    ServiceResponse<ReportSection> create(final Long companyId,
                                          final User loggedInUser,
                                          final ReportSectionVo reportSectionVo);

    ServiceResponse<ReportSection> update(final Long companyId,
                                          final User loggedInUser,
                                          final ReportSectionVo reportSectionVo);

    Optional<ReportSection> findById(final Long companyId,
                                     final Long id);

    Optional<ReportSection> findByReportIdAndId(final Long companyId,
                                                final Long reportId,
                                                final Long id);

    /**
     * Returns whether the delete succeeded; the section must belong to the given report.
     */
    ServiceResponse<Boolean> delete(final Long companyId,
                                    final User loggedInUser,
                                    final Long reportId,
                                    final Long id);

    /**
     * ReportSectionServiceImpl treats the third argument as the report id and the fourth as the
     * section within that report.
     */
    ServiceResponse<ChartResponseWrapper> getChartData(final Long companyId,
                                                       final User loggedInUser,
                                                       final Long id,
                                                       final Long sectionId);
}
