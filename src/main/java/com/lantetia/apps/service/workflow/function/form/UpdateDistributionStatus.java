/*
 * Workflow step that sets the status of the whole distribution from configuration on the workflow
 * action being run. It finds the current action in the workflow descriptor and reads its
 * upraise.dist.status.id meta attribute. It then passes that value as an integer to the form
 * service for the distribution user's distribution. Actions without the attribute leave the status
 * unchanged.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDistributionStatus implements FunctionProvider {

    private static Logger logger = LoggerFactory.getLogger(UpdateDistributionStatus.class);

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        Integer actionId = (Integer) transientVars.get("actionId");
        Long companyId = (Long) transientVars.get("companyId");
        WorkflowDescriptor wd = (WorkflowDescriptor) transientVars.get("descriptor");

        // The transient variables must hold actionId and descriptor, and the action must exist in
        // the descriptor, because its meta attributes are read right away.
        ActionDescriptor ad = wd.getAction(actionId);
        Map actionMetaAttr = ad.getMetaAttributes();
        String distStatusIdStr = (String) actionMetaAttr.get("upraise.dist.status.id");

        if (!StringUtils.isBlank(distStatusIdStr)) {
            try {
                FormService formService = BeanCreator.getBean(FormService.class);
                // Integer.valueOf runs after the service is fetched. A non-numeric value such as
                // "x" is logged by the catch below, and no status is set.
                formService.setDistributionStatus(companyId, distUser.getDistribution().getId(), Integer.valueOf(distStatusIdStr));
            } catch (NumberFormatException e) {
                logger.error("Error in UpdateDistributionStatus for status = {}", distStatusIdStr, e);
            }
        }
    }
}
