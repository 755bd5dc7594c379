/*
 * Workflow step that sets the about-user status of the distribution user from the status argument.
 * A blank or missing argument does nothing. A non-numeric one is logged, and the step finishes
 * without throwing.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateAboutUserStatus implements FunctionProvider {

    private static Logger logger = LoggerFactory.getLogger(UpdateAboutUserStatus.class);

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        DistributionUser distUser = (DistributionUser) transientVars.get("distributionUser");
        String abtStatusIdStr = (String) args.get("status");
        if (!StringUtils.isBlank(abtStatusIdStr)) {
            try {
                // The value is parsed before the service and company id are fetched. A value such
                // as "2a" is therefore caught before any service call, while "3" sets status 3 for
                // the distribution user's id.
                int status = Integer.parseInt(abtStatusIdStr);
                FormService formService = BeanCreator.getBean(FormService.class);
                Long companyId = (Long) transientVars.get("companyId");
                formService.setAboutUserStatus(companyId, distUser.getId(), status);
            } catch (NumberFormatException e) {
                logger.error("Error in UpdateAboutUserStatus for status = {}", abtStatusIdStr, e);
            }
        }

    }

}
