/*
 * Declares report operations scoped by a company id. Single lookups return Optionals, listings
 * return Spring Data pages, and writes and detail requests return a ServiceResponse that carries
 * either errors or the report.
 */
package com.lantetia.apps.service.report;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.report.ReportVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ReportService {

    /**
     * Returns one page of the company's reports, sized and sorted by the given Pageable; the
     * logged-in user is also passed in.
     */
    Page<Report> findAll(final Long companyId,
                         final User loggedInUser,
                         final Pageable pageable);

    ServiceResponse<Report> create(final Long companyId,
                                   final ReportVo reportVo);

    /**
     * Overload of create that also takes the logged-in user.
     */
    ServiceResponse<Report> create(final Long companyId,
                                   final User loggedInUser,
                                   final ReportVo reportVo);

    ServiceResponse<Report> update(final Long companyId,
                                   final User loggedInUser,
                                   final ReportVo reportVo);

    Optional<Report> findById(final Long companyId,
                              final Long id);

    ServiceResponse<Boolean> delete(final Long companyId,
                                    final User loggedInUser,
                                    final Long id);

    /**
     * Unlike findById, wraps the result in a ServiceResponse and takes the logged-in user.
     */
    ServiceResponse<Report> findReportDetails(final Long companyId,
                                              final User loggedInUser,
                                              final Long id);
}
