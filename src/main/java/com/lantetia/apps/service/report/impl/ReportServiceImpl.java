/*
 * Company-scoped report operations, most of them refused unless the logged-in user is an admin,
 * with results wrapped in a ServiceResponse that carries errors or the resulting entity. Create
 * and update share validateForm, which adds errors to the caller's response, and the DAO write
 * runs only if no error was added. Delete first removes each section through the section service,
 * then writes the report back with its deleted flag set. findReportDetails hides reports carrying
 * that flag and attaches their sections.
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

/**
 * Service implementation class for Report
 */
@Component
public class ReportServiceImpl implements ReportService {

	private final ReportDao<Report> dao;
	/**
	 * Resolves message keys into the text placed in response errors.
	 */
	private final I18n i18n;
	/**
	 * Used by delete and findReportDetails to list a report's sections, and by delete to remove
	 * each one.
	 */
	private final ReportSectionService sectionService;
	
	@Inject
	public ReportServiceImpl(ReportDao<Report> dao, I18n i18n, ReportSectionService sectionService) {
		this.dao = dao;
		this.i18n = i18n;
		this.sectionService = sectionService;
	}
	
	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#findAll(java.lang.Long, com.lantetia.apps.persistence.entity.directory.User, org.springframework.data.domain.Pageable)
	 */
	@Override
	public Page<Report> findAll(Long companyId, User loggedInUser, Pageable pageable) {
		// Non-admins get an empty page with total zero rather than an error, built on the caller's
		// pageable.
		if (!loggedInUser.isAdmin()) {
			return new PageImpl<Report>(Collections.emptyList(), pageable, 0);
		}
		return dao.findAll(companyId, pageable);
	}
	
	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#create(java.lang.Long, com.lantetia.apps.persistence.entity.directory.User, com.lantetia.apps.vo.report.ReportVo)
	 */
	@Override
	@Transactional
	public ServiceResponse<Report> create(Long companyId, User loggedInUser, ReportVo reportVo) {
		ServiceResponse<Report> response = ServiceResponse.createInstance();
		// The permission error is keyed "access" and returned before validation, so no DAO call is
		// made.
		if (!loggedInUser.isAdmin()) {
			return response.addError("access", i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		// Delegates to the two-argument create, which performs no admin check itself.
		return create(companyId, reportVo);
	}
	
	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#create(java.lang.Long, com.lantetia.apps.vo.report.ReportVo)
	 */
	@Override
	@Transactional
	public ServiceResponse<Report> create(Long companyId, ReportVo reportVo) {
		ServiceResponse<Report> response = ServiceResponse.createInstance();
		// Boolean.FALSE skips the lookup by id that edits require.
		this.validateForm(companyId, reportVo, response, Boolean.FALSE);
		// The DAO create runs only when validation added no errors; otherwise the response comes
		// back with errors and no instance.
		if (!response.hasAnyErrors()) {
			response.setInstance(dao.create(companyId, reportVo));
		}
		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#update(java.lang.Long, com.lantetia.apps.persistence.entity.directory.User, com.lantetia.apps.vo.report.ReportVo)
	 */
	@Override
	@Transactional
	public ServiceResponse<Report> update(Long companyId, User loggedInUser, ReportVo reportVo) {
		ServiceResponse<Report> response = ServiceResponse.createInstance();
		if (!loggedInUser.isAdmin()) {
			return response.addError("access", i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		// Boolean.TRUE also checks that the report id exists for this company, adding a general
		// error if not.
		this.validateForm(companyId, reportVo, response, Boolean.TRUE);
		if (!response.hasAnyErrors()) {
			response.setInstance(dao.update(companyId, reportVo));
		}
		return response;
	}
	
	/**
	 * Validate the given report form
	 * 
	 * @param companyId
	 * @param reportVo
	 * @param response
	 * @param isEdit
	 */
	private ServiceResponse<Report> validateForm(Long companyId, ReportVo reportVo, ServiceResponse<Report> response, Boolean isEdit) {
		// Boolean.TRUE.equals treats a null isEdit as a create instead of throwing.
		if (Boolean.TRUE.equals(isEdit)) {
			Optional<Report> reportOpt = dao.findById(companyId, reportVo.getId());
			if (!reportOpt.isPresent()) {
				// A missing report adds a message but validation goes on, so field errors are
				// still collected alongside it.
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
			}
		}
		// Blank covers null, empty and whitespace-only names; a 255-character name passes, 256
		// characters fail.
		if (StringUtils.isBlank(reportVo.getName()) || reportVo.getName().length() > 255) {
			response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			// check duplicate name
			boolean exists = dao.checkDuplicateByName(companyId, reportVo.getId(), reportVo.getName().toLowerCase());
			// The duplicate query gets the name lowercased, so "Sales" and "sales" give the same
			// argument; it runs only after the name passes the length rule, so at most one name
			// error is added.
			if (exists) {
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
		// Description is optional: null or empty skips the check, and only lengths above 255 are
		// errors.
		if (StringUtils.isNotEmpty(reportVo.getDescription()) && reportVo.getDescription().length() > 255) {
			response.addError("description", i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
		}
		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#delete(java.lang.Long, com.lantetia.apps.persistence.entity.directory.User, java.lang.Long)
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if (!loggedInUser.isAdmin()) {
			// Unlike create and update, this permission error is a general message with no field
			// key, and the instance stays unset.
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		// Goes through findById, which only delegates to the DAO; unlike findReportDetails, the
		// deleted flag is not checked here.
		Optional<Report> reportOpt = this.findById(companyId, id);
		if (!reportOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
		} else {
			Report report = reportOpt.get();
			// The sections are copied into a new set before the loop, so the deletes below iterate
			// that copy rather than the collection the section service returned.
			Set<? extends ReportSection> associatedSections = new HashSet<>(sectionService.findAll(companyId, report.getId()));
			//Delete all associated report sections of this report
			for (ReportSection section : associatedSections) {
				// Each section delete goes through the section service with the same user, using
				// the requested id as the report id.
				sectionService.delete(companyId, loggedInUser, id, section.getId());
			}
			//now finally delete this report.
			ReportVo reportVo = ReportVo.populate(reportOpt.get());
			reportVo.setDeleted(Boolean.TRUE);
			dao.update(companyId, reportVo);
		}
		// True when the report was found and flagged, false when only the not-found message was
		// added.
		response.setInstance(!response.hasAnyErrors());
		return response;
	}

	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#findById(java.lang.Long, java.lang.Long)
	 */
	@Override
	public Optional<Report> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

	/* (non-Javadoc)
	 * @see com.lantetia.apps.service.report.ReportService#findReportDetails(java.lang.Long, com.lantetia.apps.persistence.entity.directory.User, java.lang.Long)
	 */
	@Override
	public ServiceResponse<Report> findReportDetails(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Report> response = ServiceResponse.createInstance();
		if (!loggedInUser.isAdmin()) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		Optional<Report> reportOpt = dao.findById(companyId, id);
		// A null deleted flag counts as not deleted; a missing or flagged report gives the same
		// invalid-report message.
		if (!reportOpt.isPresent() || Boolean.TRUE.equals(reportOpt.get().getDeleted())) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.report.invalid"));
		} else {
			Report report = reportOpt.get();
			// Sections are loaded separately and set on the returned entity, replacing whatever
			// set it held.
			report.setReportSections(new HashSet<>(sectionService.findAll(companyId, id)));
			return response.setInstance(report);
		}
	}
}
