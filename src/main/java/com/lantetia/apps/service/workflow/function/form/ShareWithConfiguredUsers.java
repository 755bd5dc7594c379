/*
 * Workflow step whose execute has an empty body, so running it changes nothing and ignores every
 * argument.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ShareWithConfiguredUsers implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    }

}
