/*
 * Marks every answer of the workflow's response as draft and saves the response. The response is
 * reloaded by id with nested converter configs. Each reloaded answer is copied into a new answer
 * value object, and those copies replace the answers on the transient-variable response. Each copy
 * is then flagged as draft and the response is saved. Any answers the passed response held in
 * memory are discarded in favour of the reloaded ones.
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

/**
 * Update all the answers of the response in transient variables to draft state
 */
public class UpdateResponseToDraft implements FunctionProvider {
	/**
	 * Reload the answers of the response, mark each of them as draft and save the response
	 * @see com.opensymphony.workflow.FunctionProvider#execute(java.util.Map, java.util.Map,
	 * com.opensymphony.module.propertyset.PropertySet)
	 */
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Response response = (Response) transientVars.get("response");
		Long companyId = (Long) transientVars.get("companyId");
		ResponseService responseService = BeanCreator.getBean(ResponseService.class);

		// The response config holds a form config, which holds a field config, plus a
		// distribution-user config; all are handed to getFormResponse.
		ResponseConverterConfig responseConverterConfig = new ResponseConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		responseConverterConfig.setFormConverterConfig(formConverterConfig);
		responseConverterConfig.setDistributionUserConverterConfig(new DistributionUserConverterConfig());

		// Each answer config holds an objective config and its own field config. The section-score
		// config below holds a group-score config.
		ResponseAnswerConverterConfig responseAnswerConverterConfig = new ResponseAnswerConverterConfig();
		responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());

		SectionScoreConverterConfig sectionScoreConverterConfig = new SectionScoreConverterConfig();
		sectionScoreConverterConfig.setGroupScoreConverterConfig(new GroupScoreConverterConfig());

		// The reload is by response.getId(), so the response must already have an id. The fifth
		// argument is passed as null.
		Response formResponse = responseService.getFormResponse(companyId, response.getId(), responseAnswerConverterConfig,
				sectionScoreConverterConfig, null, responseConverterConfig);

		List<ResponseAnswer> answers = new ArrayList<ResponseAnswer>();
		// Each answer is copied through ResponseAnswerVo.populate, so the draft flag is set on the
		// copies, not on the reloaded objects.
		for (ResponseAnswer answer : formResponse.getResponseAnswers()) {
			answers.add(ResponseAnswerVo.populate(answer));
		}

		// The answer list is replaced, not merged. If the response held 3 answers and the reload
		// returns 5, the response now has those 5.
		response.setResponseAnswers(answers);
		for (ResponseAnswer answer : response.getResponseAnswers()) {
			answer.setIsDraft(Boolean.TRUE);
		}
		// The save runs only after every copied answer has been flagged as draft.
		responseService.addOrUpdateResponse(companyId, response);
	}
}
