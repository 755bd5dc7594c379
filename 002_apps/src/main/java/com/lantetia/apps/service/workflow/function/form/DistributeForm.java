/*
 * Prepares one DistributionUser when its form is distributed, then saves it through FormService.
 * It sets the overall status from a meta attribute of the action being run and resets the
 * about-user and reviewer statuses to draft. It also records the workflow entry id and chooses the
 * first assignee. For the raw appraisal template, the reviewer is assigned when the form has an
 * import-objectives field, and the user is assigned otherwise; every other template assigns the
 * reviewer.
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
        Integer actionId = (Integer) transientVars.get("actionId");

        FormService formService = BeanCreator.getBean(FormService.class);

        WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");
        // The action is looked up by the running actionId in the workflow descriptor, so each
        // action in the definition can carry its own status id.
        ActionDescriptor ad = wd.getAction(actionId);
        Map actionMetaAttr = ad.getMetaAttributes();
        String distUserStatusIdStr = (String) actionMetaAttr.get("upraise.dist.user.status.id");

        // NumberUtils.toInt falls back to the OPEN status when the attribute is absent or not a
        // number. For example, a null value or "x" gives OPEN, while "5" gives 5.
        distUser.setStatus(NumberUtils.toInt(distUserStatusIdStr, 
                                             DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus()));
        distUser.setAboutUserStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
        distUser.setReviewerStatus(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());
        // Storing the entry id links this record to the workflow instance that is running this
        // function.
        distUser.setWorkflowEntryId(we.getId());


        // Because of the null checks on the template and its name, a form with no template takes
        // the else branch and is assigned to the reviewer.
        if (form.getFormTemplate() != null && form.getFormTemplate().getInternalName() != null
                && form.getFormTemplate().getInternalName().equals("raw_appraisal_template")) {
            Set<? extends Field> fields = form.getFields();
            // This is true if any field's type equals the IMPORT_OBJECTIVES type. An empty field
            // set gives false, so the user is assigned instead.
            Boolean hasObjectivesField =
                    fields.stream().anyMatch(p -> FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(p.getType()));
            if (Boolean.TRUE.equals(hasObjectivesField)) {
                distUser.setAssignedToUser(distUser.getReviewer());
            } else {
                distUser.setAssignedToUser(distUser.getUser());
            }
        } else {
            distUser.setAssignedToUser(distUser.getReviewer());
        }
        // The save uses the record's own company id rather than a companyId var from
        // transientVars.
        formService.updateDistributionUser(distUser.getCompanyId(), distUser);

        distUser.setForm(form);

        Set<User> users = new HashSet<>();
        users.add(distUser.getReviewer());

        // Like the check above, this tolerates a missing template or template name.
        if (form.getFormTemplate() == null
                || !"raw_single_other_reviewer".equals(form.getFormTemplate().getInternalName()))
            users.add(distUser.getUser());

    }


}
