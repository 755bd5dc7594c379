/*
 * Workflow function that clears the draft flag on every answer of an already-saved Response. It
 * reloads the answers through ResponseService rather than using those already on the response,
 * marks each one non-draft, attaches them to the response, and saves it with addOrUpdateResponse.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

public class RemoveFromDraft implements FunctionProvider {
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		// Only saved responses, with a non-null positive id, are processed.
		if (response != null && response.getId() != null && response.getId() > 0) {
			Long companyId = (Long) transientVars.get("companyId");
			ResponseService responseService = BeanCreator.getBean(ResponseService.class);
			// The answers are loaded with field and objective converter configs attached.
			ResponseAnswerConverterConfig responseAnswerConverterConfig =
					new ResponseAnswerConverterConfig();
			responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
			responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
			// The answers come from the service by response id, so the answers held on the
			// response object are replaced by this loaded list.
			List<ResponseAnswer> responseAnswers = responseService.getResponseAnswers(companyId, response.getId(),
					responseAnswerConverterConfig);
			// Every loaded answer is marked non-draft, whoever wrote it; an empty list simply
			// leaves nothing to change.
			responseAnswers.stream().forEach(ans -> ans.setIsDraft(Boolean.FALSE));
			response.setResponseAnswers(responseAnswers);
			// The save is done only after the answer list has been replaced, so the response is
			// stored with non-draft answers.
			responseService.addOrUpdateResponse(companyId, response);
		}
	}
}
