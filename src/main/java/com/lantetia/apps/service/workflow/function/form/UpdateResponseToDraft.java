/*
 * Reopens a response for editing as a workflow post-function by flagging every answer as a draft.
 * It reloads the stored response through ResponseService and copies each loaded answer with
 * ResponseAnswerVo.populate. The copies replace the transient response's answers, each is marked
 * as a draft, and the response is saved back under the same company id.
 */
package com.lantetia.apps.service.workflow.function.form;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.GroupScoreConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateResponseToDraft implements FunctionProvider {

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");

		ResponseService responseService = BeanCreator.getBean(ResponseService.class);

		// The converter configs set how much of the stored response is loaded: the form with its
		// fields, the distribution user, each answer's objective and field, and section scores
		// with their group scores.
		ResponseConverterConfig responseConverterConfig = new ResponseConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		responseConverterConfig.setFormConverterConfig(formConverterConfig);
		responseConverterConfig.setDistributionUserConverterConfig(new DistributionUserConverterConfig());

		ResponseAnswerConverterConfig responseAnswerConverterConfig = new ResponseAnswerConverterConfig();
		responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		SectionScoreConverterConfig sectionScoreConverterConfig = new SectionScoreConverterConfig();
		sectionScoreConverterConfig.setGroupScoreConverterConfig(new GroupScoreConverterConfig());

		// Only the id is taken from the transient response; its answers come from the stored copy,
		// so answers that exist only in memory are replaced.
		Response formResponse = responseService.getFormResponse(companyId, response.getId(),
				responseAnswerConverterConfig, sectionScoreConverterConfig, null, responseConverterConfig);

		List<ResponseAnswer> answers = new ArrayList<ResponseAnswer>();
		for (ResponseAnswer answer : formResponse.getResponseAnswers()) {
			answers.add(ResponseAnswerVo.populate(answer));
		}
		// The answers are swapped in before they are flagged, so the draft flag lands on the same
		// objects that addOrUpdateResponse then saves.
		response.setResponseAnswers(answers);

		for (ResponseAnswer answer : response.getResponseAnswers()) {
			answer.setIsDraft(Boolean.TRUE);
		}

		responseService.addOrUpdateResponse(companyId, response);
	}

}
