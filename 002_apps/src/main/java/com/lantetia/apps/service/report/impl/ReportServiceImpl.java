/*
 * Manages report definitions for a company: listing, creating, updating, soft-deleting and loading
 * one report with its sections. Every method taking the logged-in user lets only admins proceed;
 * non-admins get an empty page from findAll and an error response elsewhere. Create and update
 * share validateForm, which adds field errors to the response, and the dao write runs only when
 * none were added. Deletion removes each section through ReportSectionService before flagging the
 * report deleted, and findReportDetails refuses reports carrying that flag.
 */
package com.lantetia.apps.service.report.impl;

import com.lantetia.apps.persistence.dao.report.ReportDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.report.ReportSectionService;
import com.lantetia.apps.service.report.ReportService;
import com.lantetia.apps.vo.report.ReportVo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ReportServiceImpl implements ReportService {

    private final ReportDao<Report>     dao;
    private final I18n                  i18n;
    private final ReportSectionService  sectionService;

    @Inject
    public ReportServiceImpl(ReportDao<Report> dao, I18n i18n, ReportSectionService sectionService) {
        this.dao = dao;
        this.i18n = i18n;
        this.sectionService = sectionService;
    }

    @Override
    public Page<Report> findAll(Long companyId, User loggedInUser, Pageable pageable) {
        // Non-admins get an empty page with a total of zero instead of an error, so the caller
        // simply sees no reports.
        if (!loggedInUser.isAdmin()) {
            return new PageImpl(Collections.emptyList(), pageable, 0);
        }
        return dao.findAll(companyId, pageable);
    }

    @Override
    @Transactional
    public ServiceResponse<Report> create(Long companyId, User loggedInUser, ReportVo reportVo) {
        ServiceResponse<Report> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addError("access", i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        // After the admin check, the work is done by the overload without a user, which does no
        // permission check of its own.
        return create(companyId, reportVo);
    }

    @Override
    @Transactional
    public ServiceResponse<Report> create(Long companyId, ReportVo reportVo) {
        ServiceResponse<Report> response = ServiceResponse.createInstance();
        // Errors are collected on the response, and the dao create runs only if validation added
        // none; otherwise no instance is set.
        validateForm(companyId, reportVo, response, Boolean.FALSE);
        if (!response.hasAnyErrors()) {
            response.setInstance(dao.create(companyId, reportVo));
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<Report> update(Long companyId, User loggedInUser, ReportVo reportVo) {
        ServiceResponse<Report> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addError("access", i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        validateForm(companyId, reportVo, response, Boolean.TRUE);
        if (!response.hasAnyErrors()) {
            response.setInstance(dao.update(companyId, reportVo));
        }
        return response;
    }

    /**
     * Adds each failed check to the given response and returns that same response. Checks keep
     * running after a failure, so one call can report a missing report, a bad name and a long
     * description together. On edit, an id that matches no report adds a general error message
     * rather than a field error.
     */
    private ServiceResponse<Report> validateForm(Long companyId, ReportVo reportVo, ServiceResponse<Report> response, Boolean isEdit) {
        if (Boolean.TRUE.equals(isEdit)) {
            Optional<Report> reportOpt = dao.findById(companyId, reportVo.getId());
            if (!reportOpt.isPresent()) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
            }
        }

        // A blank name or one longer than 255 characters fails without running the duplicate
        // check, so a 256-character name gets only the length error.
        if (StringUtils.isBlank(reportVo.getName()) || (reportVo.getName().length() > 255)) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        } else {
            // The duplicate check receives the company, the vo's id and the name lowercased.
            boolean exists = dao.checkDuplicateByName(companyId, reportVo.getId(), reportVo.getName().toLowerCase());
            if (exists) {
                response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
            }
        }

        // The description is optional: null or empty passes, and only non-empty text longer than
        // 255 characters is rejected.
        if ((StringUtils.isNotEmpty(reportVo.getDescription())) && (reportVo.getDescription().length() > 255)) {
            response.addError("description", i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
        }
        return response;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        Optional<Report> reportOpt = findById(companyId, id);
        if (!reportOpt.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
        } else {
            Report report = reportOpt.get();

            // Sections are copied into a new set before the loop. Each one is deleted through the
            // section service, passing the logged-in user and this report's id.
            Set<? extends ReportSection> associatedSections = new HashSet<>(sectionService.findAll(companyId, report.getId()));
            for (ReportSection section : associatedSections) {
                sectionService.delete(companyId, loggedInUser, id, section.getId());
            }

            // The report is soft-deleted: its data is copied into a vo, the deleted flag is set,
            // and the vo is written back through the dao update.
            ReportVo reportVo = ReportVo.populate(reportOpt.get());
            reportVo.setDeleted(Boolean.TRUE);
            dao.update(companyId, reportVo);
        }
        // The Boolean result is true only when no error was recorded, so a missing report yields
        // false along with its error message.
        response.setInstance((!response.hasAnyErrors()));
        return response;
    }

    @Override
    public Optional<Report> findById(Long companyId, Long id) {
        return dao.findById(companyId, id);
    }

    @Override
    public ServiceResponse<Report> findReportDetails(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Report> response = ServiceResponse.createInstance();
        if (!loggedInUser.isAdmin()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        Optional<Report> reportOpt = dao.findById(companyId, id);
        // Unlike findById, this treats a report flagged deleted as missing.
        if (!reportOpt.isPresent() || Boolean.TRUE.equals(reportOpt.get().getDeleted())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
        }
        Report report = reportOpt.get();
        // Sections are loaded separately and attached to the returned report as a new set.
        report.setReportSections(new HashSet<>(sectionService.findAll(companyId, id)));
        return response.setInstance(report);
    }
}
