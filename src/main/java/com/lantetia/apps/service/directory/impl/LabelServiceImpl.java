/*
 * Manages company labels, each carrying a type such as team, objective or feedback, around
 * LabelDao. The user-aware create checks permissions by type and derives level initials for team
 * labels. It then delegates to the two-argument create, which validates the name and updates when
 * the id is positive or inserts otherwise. Objective and feedback permission checks go to
 * PermissionDataService beans fetched by bean name at call time. Both public delete variants end
 * in a private delete that refuses to remove a team label still associated with a team.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.persistence.dao.directory.LabelDao;
import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LabelServiceImpl implements LabelService {
	
	/**
	 * Used only by the two settings checks, to log a failure before turning it into an error
	 * message.
	 */
	private Logger logger = LoggerFactory.getLogger(LabelServiceImpl.class);
	private final LabelDao<Label> dao;
	private final TeamDao<Team> teamDao;
	private final I18n i18n;

	@Inject
	public LabelServiceImpl(LabelDao<Label> dao, TeamDao<Team> teamDao, I18n i18n) {
		super();
		this.dao = dao;
		this.teamDao = teamDao;
		this.i18n = i18n;
	}

	@Override
	public List<Label> searchForPicker(Long companyId, String query,Integer type, Pageable pageable) {
		return dao.searchForPicker(companyId, query,type, pageable);
	}

	@Override
	public List<Label> findAll(Long companyId,Integer type) {
		return dao.findAll(companyId,type);
	}

	@Override
	public Optional<Label> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

	@Override
	@Transactional
	public ServiceResponse<Label> create(Long companyId, LabelVo labelVo) {

		ServiceResponse<Label> response = ServiceResponse.createInstance();
		// The name is validated first; any error skips both the update and the insert.
		validateFormAndPopulate(labelVo, response);
		
		if (!response.hasAnyErrors()) {
			// A positive id means an existing label, so this method doubles as save; a null, zero
			// or negative id inserts.
			if (labelVo.getId() != null && labelVo.getId() > 0) {
				Label label = dao.update(companyId, labelVo);
				response.setInstance(label);
			} else {
				Label label = dao.create(companyId, labelVo);
				response.setInstance(label);
			}
		}
		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<Label> create(Long companyId, User loggedInUser, LabelVo labelVo) {
		ServiceResponse<Label> response = ServiceResponse.createInstance();
		validatePermission(response, labelVo, loggedInUser);		
		if (response.hasAnyErrors()) {
			return response;
		}		
		// Initials are derived only for team labels after the permission checks pass, and from the
		// name before validateFormAndPopulate trims it.
		if(Label.TEAM_LABEL.equals(labelVo.getType())) {
			labelVo.setLevelInitials(CommonUtils.getLevelInitials(labelVo.getName()));
		}
		return this.create(companyId, labelVo);
	}
	
	private void validatePermission(ServiceResponse<Label> response, LabelVo labelVo, User loggedInUser) {
		// Each type check is independent; a type not matched here gets no permission check at all.
		if (Label.OBJECTIVE_LABEL.equals(labelVo.getType())) {
			validateOkrSettings(response, loggedInUser);
		}
		if (Label.TEAM_LABEL.equals(labelVo.getType()) && !DirectoryPermission.hasEditTeamForAny(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.team.type.permission.error"));		
		}
		if (Label.FEEDBACK_LABEL.equals(labelVo.getType())) {
			validateFeedbackSettings(response, loggedInUser);
		}		
	}
	
	private void validateOkrSettings(ServiceResponse<Label> response, User loggedInUser) {
		try {
			// The bean is looked up on every call; any exception, including a failed lookup, is
			// logged and becomes a generic invalid-label error, so the create is blocked.
			PermissionDataService service = BeanCreator.getBean("permissionDataServiceImpl",
					PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);			
		} catch (Exception e) {
			logger.error("Error in validateOkrSettings",e);
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
		}		
	}
	
	private void validateFeedbackSettings(ServiceResponse<Label> response, User loggedInUser) {
		try {
			// Same pattern as the objective check, using the feedback permission bean.
			PermissionDataService service = BeanCreator.getBean("feedbackPermissionDataServiceImpl",
					PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);
		} catch (Exception e) {
			logger.error("Error in validateFeedbackSettings",e);
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
		}
	}
	
	@Override
	@Transactional
	public Page<Label> findAllByType(Long companyId, Integer type, Pageable pageable, boolean setTeamCount) {
		return dao.findAllByType(companyId, type, pageable, setTeamCount);
	}

	private void validateFormAndPopulate(LabelVo labelVo, ServiceResponse<Label> response) {
		labelVo.setName(StringUtils.trim(labelVo.getName()));
		if (StringUtils.isBlank(labelVo.getName()) || StringUtils.length(labelVo.getName()) > 255) {			
			response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			// Computed up front for both cases; on edit it alone is not enough to reject, since a
			// match may be the label itself.
			boolean exists = dao.checkDuplicateByName(labelVo);
			boolean isEdit = labelVo.getId() != null && labelVo.getId() > 0;
			if (isEdit) {
				// Looks the stored label up with the company id carried on labelVo, not a method
				// parameter.
				Optional<Label> label = dao.findById(labelVo.getCompanyId(), labelVo.getId());
				String lblName = label.isPresent() ? label.get().getName() : "";
				// Example: stored "Urgent" resubmitted as "Urgent" passes because the names match;
				// renamed to "Blocker" that another label already has, the duplicate flag is set
				// and the names differ, so it fails. If the stored label is not found, no name
				// error is raised.
				if (isEdit && label.isPresent() && exists && !lblName.equals(labelVo.getName())) {
					response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
				}
			} else if (exists) {
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Optional<Label> labelOpt = dao.findById(companyId, id);
		// Objective and feedback labels cannot be removed through this method and are reported as
		// invalid, exactly like a missing label.
		if (!labelOpt.isPresent() || Label.OBJECTIVE_LABEL.equals(labelOpt.get().getType())
				|| Label.FEEDBACK_LABEL.equals(labelOpt.get().getType())) {
			response.setInstance(Boolean.FALSE);
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
			return response;
		}else if(Label.TEAM_LABEL.equals(labelOpt.get().getType())) {
			// Team labels need edit-team permission; other types reach the delete with no
			// permission check.
			if (!DirectoryPermission.hasEditTeamForAny(loggedInUser)) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.team.type.permission.error"));
				return response;
			}
		}
		return delete(companyId, labelOpt.get(), response);
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Optional<Label> labelOpt = dao.findById(companyId, id);
		if (!labelOpt.isPresent()) {
			response.setInstance(Boolean.FALSE);
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.label.invalid"));
			return response;
		}
		return delete(companyId, labelOpt.get(), response);
	}

	private ServiceResponse<Boolean> delete(Long companyId, Label label, ServiceResponse<Boolean> response) {
		if(Label.TEAM_LABEL.equals(label.getType())) {
			// Example: a count of 2 yields FALSE plus an error and nothing is deleted; a count of
			// 0 lets the delete proceed.
			Long associatedCount=teamDao.findLabelAssoTeamCount(companyId, label.getId());				
			if(associatedCount > 0) {
				response.setInstance(Boolean.FALSE);
				response.addErrorMessage(i18n.getText("com.lantetia.apps.core.common.associated.type"));
			}
		}
		// Also respects any error already placed on the response before this method was called.
		if(!response.hasAnyErrors()) {
			dao.delete(companyId, label.getId());
			response.setInstance(Boolean.TRUE);
		}		
		return response;
	}

	@Override
	public List<Label> findByIds(Long companyId, List<Long> ids) {
		return dao.findByIds(companyId, ids);
	}

	@Override
	@Transactional
	public Label hrmsCreateLabel(Long companyId, LabelVo labelVo) {
		// Inserts directly, skipping trimming, length validation and the duplicate check.
		return dao.create(companyId, labelVo);
	}

	@Override
	public List<Label> findByNames(Long companyId, Integer type, List<String> labels) {
		return dao.findByNames(companyId, type, labels);
	}

	@Override
	public Label findByName(Long companyId, Integer type, String name) {
		return dao.findByName(companyId, type, name);
	}
}
