/*
 * Guards a workflow transition by checking that a form's required fields are answered. Validation
 * runs only when the transient "validate" flag is true. It then takes the form and response from
 * the transient variables, works out from the "validate.section" argument which question sections
 * to check, and delegates to ResponseValidatorUtil along with the workflow caller. A non-empty
 * error map is thrown as InvalidInputException.
 */
package com.lantetia.apps.service.workflow.validator;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormValidator implements Validator {
	private static Logger logger = LoggerFactory.getLogger(FormValidator.class);

	@Override
	public void validate(final Map transientVars, final Map args, final PropertySet ps)
			throws WorkflowException {
		final Boolean validateForm = (Boolean) transientVars.get("validate");

		WorkflowContext context = (WorkflowContext) transientVars.get("context");
		// The caller is handed to the validator util, which uses it as the account id when looking
		// up that user's stored answers.
		String caller = context.getCaller();

		if (validateForm != null && validateForm) {
			Form form = (Form) transientVars.get("form");
			Response response = (Response) transientVars.get("response");

			FormQuestionSectionsEnum[] validateSections = getValidationSections(args);

			if (form != null && response != null) {
				final Map<String, String> errors = ResponseValidatorUtil.validateResponse(form, response,
						validateSections, caller);

				if (errors != null && !errors.isEmpty()) {
					throw new InvalidInputException(errors);
				}
			} else {
				// A missing form or response fails the transition with a message key instead of
				// passing silently.
				throw new InvalidInputException("com.lantetia.apps.form.response.not.available");
			}
		}
	}

	/**
	 * Reads "validate.section" as a comma-separated list of section ids. For example, "1, 3" is
	 * split, trimmed, parsed to 1 and 3, and each is mapped with getForId. A blank argument
	 * selects every section, and a non-numeric entry is logged without aborting the transition.
	 */
	private FormQuestionSectionsEnum[] getValidationSections(Map args) {
		String validateSection = (String) args.get("validate.section");
		FormQuestionSectionsEnum[] validateSections = null;
		if (StringUtils.isNotBlank(validateSection)) {
			String[] validateSectionArr = validateSection.split(",");
			if (validateSectionArr != null && validateSectionArr.length > 0) {
				validateSections = new FormQuestionSectionsEnum[validateSectionArr.length];
				int i = 0;
				for (String s : validateSectionArr) {
					try {
						int sId = Integer.parseInt(s.trim());
						validateSections[i++] = FormQuestionSectionsEnum.getForId(sId);
					} catch (NumberFormatException e) {
						logger.error("Error reading section id from validateSection = {} and id = {}",
								validateSection, s, e);
					}
				}
			}
		} else {
			validateSections = FormQuestionSectionsEnum.values();
		}
		return validateSections;
	}
}
