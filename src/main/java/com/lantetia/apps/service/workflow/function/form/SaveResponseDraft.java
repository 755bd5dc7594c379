/*
 * Workflow step that saves the response in draft status and decides, answer by answer, which
 * answers stay drafts. It finds the acting user from the workflow context's caller. It keeps the
 * draft flag only on that user's answers, and only when a draft.action argument is present. It
 * then writes the response through the response service and copies the saved id back onto the
 * in-memory response.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ResponseStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class SaveResponseDraft implements FunctionProvider {

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        Response response = (Response) transientVars.get("response");
        response.setStatus(ResponseStatusEnum.RESPONSE_DRAFT.getStatus());

        String draftAction = (String) args.get("draft.action");

        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String caller = context.getCaller();

        Long companyId = (Long) transientVars.get("companyId");
        UserService userService = BeanCreator.getBean(UserService.class);
        // The user must be found, because user.getId() is called for each answer in the loop
        // below.
        User user = userService.findByAccountId(companyId, caller, new UserConverterConfig());

        // An answer stays a draft only if draft.action is set, the caller wrote it, and its flag
        // is null or true. For example, a caller's answer already marked false stays false, and
        // with no draft.action every answer becomes false.
        for (ResponseAnswer answer : response.getResponseAnswers()) {
            if (draftAction != null && user.getId().equals(answer.getResponseBy())
                    && (answer.getIsDraft() == null || Boolean.TRUE.equals(answer.getIsDraft()))) {
                answer.setIsDraft(Boolean.TRUE);
            } else {
                answer.setIsDraft(Boolean.FALSE);
            }
        }

        ResponseService responseService = BeanCreator.getBean(ResponseService.class);

        Response updatedResponse = responseService.addOrUpdateResponse(companyId, response);
        // The id is copied back so later steps that check for a saved id, such as RemoveFromDraft,
        // treat the response as stored. A new response gets its id here.
        response.setId(updatedResponse.getId());
    }

}
