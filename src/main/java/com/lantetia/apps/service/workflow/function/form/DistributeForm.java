/*
 * Workflow function run when a form is distributed to one distribution user. It sets that user's
 * overall status from the running action's metadata, and resets the about-side and reviewer-side
 * statuses to draft. It records the workflow entry id, chooses the first assignee and saves
 * through FormService. The assignee depends on the form template and on whether the form has an
 * import-objectives field.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class DistributeForm implements FunctionProvider {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
		Form form = (Form) transientVars.get("form");
		WorkflowEntry we = (WorkflowEntry) transientVars.get("entry");
		Integer actionId =  (Integer) transientVars.get("actionId");
		FormService formService = BeanCreator.getBean(FormService.class);
		WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
		// The engine (2.7) finds only step and global actions by id; this runs as the initial action.
		ActionDescriptor ad = wd.getAction(actionId) != null ? wd.getAction(actionId) : wd.getInitialAction(actionId);
		// The overall status comes from the "upraise.dist.user.status.id" meta attribute.
		Map actionMetaAttr = ad.getMetaAttributes();
		String distUserStatusIdStr= (String) actionMetaAttr.get("upraise.dist.user.status.id");
		// NumberUtils.toInt falls back to the open status when the attribute is missing or not
		// numeric. For example, "7" gives 7, while "abc" or null gives the open status.
		distUser.setStatus(NumberUtils.toInt(distUserStatusIdStr, DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus()));
		distUser.setAboutUserStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
		distUser.setReviewerStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());
		// Ties the distribution user to this workflow entry before the save.
		distUser.setWorkflowEntryId(we.getId());
		// Under the raw appraisal template, a form with an import-objectives field goes first to
		// the reviewer, and any other form goes to the user it is about. Every other template, and
		// a form with no template, goes to the reviewer.
		if(form.getFormTemplate() != null &&  form.getFormTemplate().getInternalName() !=null &&  form.getFormTemplate().getInternalName().equals("raw_appraisal_template")) {
			Set<? extends Field> fields = form.getFields();
			Boolean hasObjectivesField = fields.stream().anyMatch(p -> FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(p.getType()));
			if(Boolean.TRUE.equals(hasObjectivesField)) {
				distUser.setAssignedToUser(distUser.getReviewer());
			} else {
				distUser.setAssignedToUser(distUser.getUser());
			}
			
		} else {
			distUser.setAssignedToUser(distUser.getReviewer());
		}
		// The save uses the company id stored on the distribution user, not the one in the
		// transient variables.
		formService.updateDistributionUser(distUser.getCompanyId(), distUser);
		// The form is attached after the save, on the in-memory object.
		distUser.setForm(form);
		Set<User> users = new HashSet<User>();
		users.add(distUser.getReviewer());
		if(form.getFormTemplate() == null || !"raw_single_other_reviewer".equals(form.getFormTemplate().getInternalName())) {
			users.add(distUser.getUser());
		}
	}
}
