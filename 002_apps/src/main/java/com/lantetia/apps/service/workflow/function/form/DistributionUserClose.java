/*
 * Workflow function that closes one DistributionUser through FormService, identified by the
 * distUserId var and acting as the workflow caller.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class DistributionUserClose implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Long distUserId = (Long) transientVars.get("distUserId");
        Long companyId = (Long) transientVars.get("companyId");

        // The context is read before the id check, so a context var is needed even when nothing is
        // closed.
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();
        // A null, zero or negative id makes the function do nothing; for example, 0 is skipped and
        // 12 is closed.
        if (distUserId != null && distUserId > 0) {
            FormService formService = BeanCreator.getBean(FormService.class);
            formService.closeDistUser(companyId, caller, distUserId);
        }
    }
}
