/*
 * Workflow step that clears the draft flag on every stored answer of a response that has already
 * been saved, then saves the response again. It reloads the answers from the response service
 * rather than using those held on the response. It marks each one as not draft, attaches that list
 * to the response and writes it back for the company taken from the transient variables.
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
        // A null id, or one of 0 or less, means the response has not been saved yet. In that case
        // there are no stored answers to load.
        if (response != null && response.getId() != null && response.getId() > 0L) {
            Long companyId = (Long) transientVars.get("companyId");
            ResponseService responseService = BeanCreator.getBean(ResponseService.class);
            ResponseAnswerConverterConfig responseAnswerConverterConfig = new ResponseAnswerConverterConfig();
            responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
            responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
            // The answers are loaded by company and response id. The returned list is streamed
            // directly, so a null result would fail at the next line.
            List<ResponseAnswer> responseAnswers = responseService.getResponseAnswers(companyId, response.getId(),
                    responseAnswerConverterConfig);
            responseAnswers.stream().forEach(ans -> ans.setIsDraft(Boolean.FALSE));
            // The reloaded list replaces the answers the response held, so the save writes exactly
            // the stored answers, each with isDraft set to false.
            response.setResponseAnswers(responseAnswers);
            responseService.addOrUpdateResponse(companyId, response);
        }
    }
}
