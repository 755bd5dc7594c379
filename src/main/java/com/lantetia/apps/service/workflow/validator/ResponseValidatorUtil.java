/*
 * Checks a response against the required fields of its form and collects errors. For each field in
 * a selected section, validateResponse reads the field's JSON settings. For a required field it
 * first looks for an answer in the response's in-memory list, then falls back to the logged-in
 * user's stored answer. Failures go into a map from field key to message, and the UI tab of a
 * failing field's section is recorded under "activeTab". The static helpers share state only
 * through the errors map and the per-field section set passed between them.
 */
package com.lantetia.apps.service.workflow.validator;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTabEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class ResponseValidatorUtil {

	private ResponseValidatorUtil() {
	}

	public static Map<String, String> validateResponse(final Form form, final Response response,
			final FormQuestionSectionsEnum[] validateSections, final String loggedInUser) {
		Map<String, String> errors = new HashMap<String, String>();
		List<ResponseAnswer> responseAnswers = response.getResponseAnswers();

		UserService userService = BeanCreator.getBean(UserService.class);
		User loggedUser = userService.findByAccountId(form.getCompanyId(), loggedInUser,
				new UserConverterConfig());

		for (Field f : form.getFields()) {
			// Validating only the required sections
			boolean validate = validate(validateSections, f);

			if (validate) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode settingsJson = null;
				TreeSet<Integer> sections = new TreeSet<>();
				try {
					settingsJson = mapper.readTree(f.getSettings());

					// Fields whose settings lack a "required" key are skipped; when the key is
					// present, its value is then read as a boolean.
					if (settingsJson.get("required") != null) {
						validateResponse(settingsJson, responseAnswers, f, errors, sections, response,
								loggedUser);
					}
					// Errors accumulate across all fields while the section set is new for each
					// field. As a result, "activeTab" ends up holding the tab of the last failing
					// field whose section maps to a tab.
					if (sections != null && !sections.isEmpty() && !errors.isEmpty()) {
						errors.put("activeTab", sections.first().toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return errors;
	}

	private static void validateResponse(final JsonNode settingsJson, final List<ResponseAnswer> answers,
			final Field f, final Map<String, String> errors, final TreeSet<Integer> sections,
			final Response response, final User loggedUser) {
		boolean required = settingsJson.get("required").asBoolean();

		if (required) {
			// valuePresentInAns returns true whenever a matching answer is in the list, even a
			// blank one. The stored lookup therefore runs only when the response has no answer at
			// all for the field.
			boolean fieldFound = valuePresentInAns(answers, f, errors, sections);

			if (!fieldFound) {
				ResponseService responseService = BeanCreator.getBean(ResponseService.class);
				ResponseAnswer ans = null;

				// Objective-linked fields are also looked up by objective id, besides field,
				// response and user ids.
				if (f.getObjectiveId() != null) {
					ans = responseService.findResponseAnswer(response.getCompanyId(), response.getId(),
							f.getId(), f.getObjectiveId(), loggedUser.getId());
				} else {
					ans = responseService.findResponseAnswer(response.getCompanyId(), response.getId(),
							f.getId(), loggedUser.getId());
				}
				addSectionsIfFieldNotFound(ans, f, errors, sections);
			}
		}
	}

	/**
	 * A missing stored answer is always an error. A stored one fails only when its value is blank
	 * and the type is not "YesNo". Errors here use the key "field-value-" plus the composite id,
	 * with a message key as the value.
	 */
	private static void addSectionsIfFieldNotFound(final ResponseAnswer ans, final Field f,
			final Map<String, String> errors, final TreeSet<Integer> sections) {
		if (ans != null) {
			if (StringUtils.isBlank(ans.getValue())
					&& !"YesNo".equals(f.getType())) {
				errors.put("field-value-" + f.getCompositeId(), "this.field.required");

				if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(f.getSection())
						|| FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(f.getSection())) {
					sections.add(FormTabEnum.REVIEWER_REMARKS_TAB.getId());
				} else if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(f.getSection())
						|| FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(f.getSection())) {
					sections.add(FormTabEnum.TEAM_MEMBER_TAB.getId());
				} else if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(f.getSection())) {
					sections.add(FormTabEnum.HR_USER_TAB.getId());
				}
			}
		} else {
			errors.put("field-value-" + f.getCompositeId(), "this.field.required");
			addSectiond(f, sections);
		}
	}

	/**
	 * Manager-only and HR-and-manager fields map to the reviewer remarks tab, about-only and
	 * about-and-manager to the team member tab, and HR-only to the HR user tab. Any other section
	 * adds no tab.
	 */
	private static void addSectiond(final Field f, final TreeSet<Integer> sections) {
		if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(f.getSection())
				|| FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.REVIEWER_REMARKS_TAB.getId());
		} else if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(f.getSection())
				|| FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.TEAM_MEMBER_TAB.getId());
		} else if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.HR_USER_TAB.getId());
		}
	}

	/**
	 * Matches answers by composite id, skipping null entries. A match is an error when it is
	 * paragraph text with blank editor content, or any blank value on a field that is not yes/no.
	 * The error is keyed by the bare composite id and holds translated text.
	 */
	private static boolean valuePresentInAns(final List<ResponseAnswer> responseAnswers, final Field f,
			final Map<String, String> errors, final TreeSet<Integer> sections) {
		boolean fieldFound = false;
		I18n i18n = BeanCreator.getBean(I18n.class);
		for (ResponseAnswer answer : responseAnswers) {
			if (answer == null) {
				continue;
			}
			Field ansField = answer.getField();
			if (f.getCompositeId().equals(ansField.getCompositeId())) {
				if ((FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(f.getType())
						&& CommonUtils.checkIsEditorInputBlank(answer.getValue()))
						|| (StringUtils.isBlank(answer.getValue())
								&& !FieldTypeEnum.YES_NO.getType().equals(f.getType()))) {
					errors.put(f.getCompositeId(), i18n.getText("com.lantetia.apps.core.field.is.required"));
					addSectionsInValuePresentInAns(sections, f);
				}
				fieldFound = true;
				break;
			}
		}
		return fieldFound;
	}

	/**
	 * On this path, manager-only fields map to the team member tab, HR-and-manager to the reviewer
	 * remarks tab, and HR-only to the HR user tab.
	 */
	private static void addSectionsInValuePresentInAns(final TreeSet<Integer> sections, final Field f) {
		if (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.REVIEWER_REMARKS_TAB.getId());
		} else if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(f.getSection())
				|| FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(f.getSection())
				|| FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.TEAM_MEMBER_TAB.getId());
		} else if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(f.getSection())) {
			sections.add(FormTabEnum.HR_USER_TAB.getId());
		}
	}

	/**
	 * A null or empty array selects every field. Otherwise the field's section must equal one of
	 * the listed ids; for example, [HR_ONLY] selects only fields whose section equals HR_ONLY's
	 * id.
	 */
	private static boolean validate(final FormQuestionSectionsEnum[] validateSection, final Field f) {
		boolean validate = false;
		if (validateSection != null && validateSection.length > 0) {
			for (FormQuestionSectionsEnum s : validateSection) {
				if (f.getSection().equals(s.getId())) {
					validate = true;
					break;
				}
			}
		} else {
			validate = true;
		}
		return validate;
	}
}
