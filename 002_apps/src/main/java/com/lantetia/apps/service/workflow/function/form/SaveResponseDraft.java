/*
 * Workflow function that saves the Response in transientVars as a draft. It sets the response
 * status to draft and decides each answer's draft flag from the draft.action arg and from who
 * wrote the answer. It then saves the response through ResponseService and writes the saved id
 * back onto the response.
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
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		// The response status is set to draft no matter how the answer flags come out below.
		response.setStatus(ResponseStatusEnum.RESPONSE_DRAFT.getStatus());
		// Any non-null value of this arg enables keeping drafts; a null value turns every answer
		// non-draft.
		String draftAction = (String) args.get("draft.action");
		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		String caller = context.getCaller();
		Long companyId = (Long) transientVars.get("companyId");
		UserService userService = BeanCreator.getBean(UserService.class);
		// The caller is loaded with a bare converter config, and only the user id is read from it.
		User user = userService.findByAccountId(companyId, caller, new UserConverterConfig());
		for (ResponseAnswer answer : response.getResponseAnswers()) {
			// An answer stays a draft only when draft.action is set, the caller wrote it, and its
			// flag is null or true; every other answer becomes non-draft. For example, with
			// draft.action set, the caller's answer with a null flag becomes true, the caller's
			// answer with false stays false, and another user's answer becomes false.
			if (draftAction != null && (user.getId().equals(answer.getResponseBy())
										&& (answer.getIsDraft() == null || Boolean.TRUE.equals(answer.getIsDraft()) ))) {
				answer.setIsDraft(Boolean.TRUE);
			} else {
				answer.setIsDraft(Boolean.FALSE);
			}
		}

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);
		Response updatedResponse = responseService.addOrUpdateResponse(companyId, response);
		// The id returned by addOrUpdateResponse is written back onto the response held in
		// transientVars, so a response that had no id now carries the saved one.
		response.setId(updatedResponse.getId());
	}
}
