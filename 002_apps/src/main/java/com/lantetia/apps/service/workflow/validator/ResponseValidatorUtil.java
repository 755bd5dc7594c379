/*
 * Checks a form response for required fields left empty and returns a map of error keys to
 * messages. validateResponse selects the fields whose section is requested and reads each field's
 * JSON settings. For a required field it first looks for a matching answer in memory, then asks
 * ResponseService for a stored answer by the logged-in user. Each empty field adds an error, and
 * adds its tab id to a sorted set whose lowest id becomes the activeTab entry.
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

	public static Map<String, String> validateResponse(Form form, Response response,
			FormQuestionSectionsEnum[] validateSections, String loggedInUser) {
		// One map is filled by all the helpers and returned, so an empty map means the response
		// passed.
		Map<String, String> errors = new HashMap<String, String>();
		List<ResponseAnswer> answers = response.getResponseAnswers();
		UserService userService = (UserService) BeanCreator.getBean(UserService.class);
		// The user is looked up once per call and is used only for the stored-answer fallback,
		// through loggedUser.getId().
		User loggedUser = userService.findByAccountId(form.getCompanyId(), loggedInUser, new UserConverterConfig());
		for (Field f : form.getFields()) {
			boolean validate = validate(validateSections, f);
			if (validate) {

				ObjectMapper mapper = new ObjectMapper();
				JsonNode settingsJson = null;
				// The tab set is new for each field, so activeTab reflects only the current field,
				// and a later field that adds a tab replaces the value an earlier field set.
				TreeSet<Integer> sections = new TreeSet<Integer>();
				try {
					settingsJson = mapper.readTree(f.getSettings());
					// Only settings that contain a required key are checked; a required value of
					// false is filtered out in the helper.
					if (settingsJson.get("required") != null) {
						validateResponse(settingsJson, answers, f, errors, sections, response, loggedUser);
					}

					/* Update active tab */
					if (sections != null && !sections.isEmpty()) {
						// activeTab is written only while some error exists, and TreeSet.first()
						// gives the lowest id: tabs {2, 5} give "2".
						if (!errors.isEmpty()) {
							errors.put("activeTab", sections.first().toString());
						}
					}

				} catch (IOException e) {
					// Settings that fail to parse only print a stack trace, leaving that field
					// unchecked while the loop goes on.
					e.printStackTrace();
				}
			}
		}
		return errors;
	}

	private static void validateResponse(JsonNode settingsJson, List<ResponseAnswer> answers, Field f,
			Map<String, String> errors, TreeSet<Integer> sections, Response response, User loggedUser) {
		boolean required = settingsJson.get("required").asBoolean();
		if (required) {
			// Any matching in-memory answer, blank or not, counts as found, so the stored answer
			// is fetched only when no in-memory answer has the field's composite id.
			boolean fieldFound = valuePresentInAns(answers, f, errors, sections);

			if (!fieldFound) {
				ResponseService responseService = (ResponseService) BeanCreator.getBean(ResponseService.class);
				ResponseAnswer ans = null;
				if (f.getObjectiveId() != null) {
					ans = responseService.findResponseAnswer(response.getCompanyId(), response.getId(), f.getId(),
							f.getObjectiveId(), loggedUser.getId());
				} else {
					ans = responseService.findResponseAnswer(response.getCompanyId(), response.getId(), f.getId(),
							loggedUser.getId());
				}
				addSectionsIfFieldNotFound(ans, f, errors, sections);
			}
		}
	}

	private static void addSectionsIfFieldNotFound(ResponseAnswer ans, Field f, Map<String, String> errors,
			TreeSet<Integer> sections) {
		// A stored answer is judged only by StringUtils.isBlank, with no editor-blank test for
		// paragraph text, and its type is compared to the literal "YesNo".
		if (ans != null) {
			if (StringUtils.isBlank(ans.getValue()) && !"YesNo".equals(f.getType())) {
				// This path keys the error as field-value- plus the composite id and stores the
				// raw key this.field.required, not translated text.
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
	 * Maps a section to its tab: manager-only and HR-and-manager to reviewer remarks, about-only
	 * and about-and-manager to team member, HR-only to the HR user tab; any other section adds no
	 * tab.
	 */
	private static void addSectiond(Field f, TreeSet<Integer> sections) {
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
	 * Returns true at the first answer with the same composite id, recording an error first if its
	 * value counts as empty; null entries are skipped.
	 */
	private static boolean valuePresentInAns(List<ResponseAnswer> answers, Field f, Map<String, String> errors,
			TreeSet<Integer> sections) {
		I18n i18n = (I18n) BeanCreator.getBean(I18n.class);
		boolean fieldFound = false;
		for (ResponseAnswer ans : answers) {
			if (ans == null) {
				continue;
			}
			Field ansField = ans.getField();
			if (f.getCompositeId().equals(ansField.getCompositeId())) {
				// && binds tighter than ||, so a value is empty if it is paragraph text with blank
				// editor input, or if it is blank and the field is not yes/no; a blank yes/no
				// answer raises no error.
				if ((FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(f.getType())
						&& CommonUtils.checkIsEditorInputBlank(ans.getValue()))
						|| StringUtils.isBlank(ans.getValue())
								&& !FieldTypeEnum.YES_NO.getType().equals(f.getType())) {
					// Here the key is the bare composite id and the message comes translated from
					// I18n.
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
	 * Same mapping as addSectiond, except that manager-only fields go to the team member tab
	 * instead of reviewer remarks.
	 */
	private static void addSectionsInValuePresentInAns(TreeSet<Integer> sections, Field f) {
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
	 * A null or empty list selects every field; otherwise the field's section must equal the id of
	 * a listed section, and the loop stops at the first match.
	 */
	private static boolean validate(FormQuestionSectionsEnum[] validateSections, Field f) {
		boolean validate = false;
		if (null != validateSections && validateSections.length > 0) {
			for (FormQuestionSectionsEnum s : validateSections) {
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
