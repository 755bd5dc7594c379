/*
 * Turns stored forms and their question fields into the REST beans the form API returns. build
 * gives the summary used in lists: status label, last modifier, base template, workflow, labels
 * and a link back to the question endpoint; buildSearchResults applies it to each form of a page.
 * buildTemplateQuetions gives the question view, with one tab per template section, fields sorted
 * by sequence, and each field's settings JSON filled into a settings bean whose properties depend
 * on the field type. The settings are read both with Jira's JSONObject (the "en" block) and with
 * Jackson through toJson (flags and choices). Parse errors are logged, not thrown, so a bean may
 * come back partly filled.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormSettingsEnum;
import com.lantetia.apps.enums.FormStatusEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Bean used to convert form entities to REST beans
 */
@Component
public class FormBeanBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormBeanBuilder.class);

    /**
     * Message keys for the localized yes/no text; every flag in the settings beans (mandatory,
     * comment box, score, start at one) is sent as one of these two texts rather than as a
     * boolean.
     */
    public static final String NO_TEXT = "com.lantetia.apps.form.no.text";
    public static final String YES_TEXT = "com.lantetia.apps.form.yes.text";
    public static final String DESCRIPTION = "description";
    public static final String SETTING_JSON = "settingsJson";
    public static final String VALUE = "value";
    /**
     * Log format for settings that cannot be parsed; %s receives the exception message.
     */
    public static final String EXCEPTION_TEXT = "Exception in the form rest api to read the JSON setting %s";
	public static final String START = "start";
	
    private final I18n i18n;
    private final UserBeanBuilder userBeanBuilder;
    private final UserService userService;
    private final UserManager userManager;

    
    public FormBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, UserService userService
    		, UserManager userManager) {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.userService = userService;
        this.userManager = userManager;
    }

    /**
     * Fills only id, name and description; build and buildTemplateQuetions start from this bean
     * and add to it.
     */
    public FormBean buildShort(final Form form) {
    	return new FormBean(form.getId(), form.getName(), form.getDescription());
    }
    
    public FormBean build(final Form form) {
    	FormBean f = buildShort(form);
    	String statusName = "";
    	// A status code other than draft or finalized keeps the empty label, while the raw code is
    	// still sent in the IdNameBean.
    	if(form.getStatus().equals(FormStatusEnum.FORM_DRAFT.getStatus())) {
    		statusName = i18n.getText("com.lantetia.apps.form.draft.status.text");
    	} else if(form.getStatus().equals(FormStatusEnum.FORM_FINALIZED.getStatus())) {
    		statusName = i18n.getText("com.lantetia.apps.form.finalised.status.text");
    	}
    	IdNameBean status = new IdNameBean(form.getStatus(), statusName);
        f.setStatus(status);
     
        setModifiedUserData(form, f);

        // The base template is set only when the template, its settings and a non-blank name key
        // all exist, and the key is translated rather than sent as is.
        if(form.getFormTemplate() != null  && form.getFormTemplate().getTemplateSettings() != null &&
            !StringUtils.isBlank(form.getFormTemplate().getTemplateSettings().getNameKey())) {
        	f.setBaseTemplate(i18n.getText(form.getFormTemplate().getTemplateSettings().getNameKey()));
        }
        
        if(form.getWorkflow() != null && !StringUtils.isBlank(form.getWorkflow().getDisplayName())) {
        	f.setWorkflow(form.getWorkflow().getDisplayName());
        }
        
        f.setNoOfDistributions(form.getDistributionsCount());
        
        // With no labels the categories stay unset rather than becoming an empty list.
        if(form.getLabels() != null && !form.getLabels().isEmpty()) {

			List<IdNameBean> labels = new ArrayList<IdNameBean>();
			
			for (Label l: form.getLabels()) {
				IdNameBean lb = new IdNameBean(l.getId(), l.getName());
				labels.add(lb);
			}
			f.setCategories(labels);
		}

        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        // Joins Jira's configured base URL with the form id, so for form 42 the link ends in
        // "/form/getTemplateQuestions/42".
        f.setFetchQuestionsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/" + form.getId());
		
		return f;
    }

	/**
	 * The stored modifier "System" maps to the built-in system user, and any other key is looked
	 * up through userService. A blank or unknown key leaves modifiedBy unset. When Jira has no
	 * user for the key, the stored key is passed to findJiraUser in place of the Jira one.
	 */
	private void setModifiedUserData(final Form form, FormBean f) {
		User modifiedUser = null;
        if (StringUtils.isNoneBlank(form.getModifiedBy())) {
        	if(form.getModifiedBy().equals("System")) {
        		modifiedUser = UserVo.getSystemUser();
        	} else {
        		Optional<User> modiUser = userService.findByKey(null, form.getModifiedBy(), new UserConverterConfig());
        		
        		modifiedUser = modiUser.isPresent() ? modiUser.get() : null;
        	}
        }
        if (modifiedUser != null) {
        	ApplicationUser user = userManager.getUserByKey(modifiedUser.getKey());
        	User creatorDetails = userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : modifiedUser.getKey());
        	UserBean modifiedByUser = userBeanBuilder.buildShort(modifiedUser.getKey(),creatorDetails);
            f.setModifiedBy(modifiedByUser);
        }
	}
    
	/**
	 * A null page gives an empty result with zero counts. Otherwise each form goes through the
	 * full build, the total comes from the page's element count narrowed to int, and startAt and
	 * maxResults are passed through unchanged.
	 */
	public SearchResultsBean<FormBean> buildSearchResults(Page<Form> results
			, final Integer startAt, final Integer maxResults) {
		
    	if(results == null) {
    		return new SearchResultsBean<FormBean>(0, 0, 0, new ArrayList<FormBean>());
    	}
    	
    	int total = (int)results.getTotalElements();
    	List<Form> forms = results.getContent();
    	
    	List<FormBean> finalResults = new ArrayList<FormBean>();
    	FormBean fr = null;
    	for(Form f: forms) {
    		fr = build(f);
    		finalResults.add(fr);
    	}
    	
    	return new SearchResultsBean<FormBean>(startAt, maxResults, total, finalResults);
	}

	/**
	 * Status, modifier and categories are left out of this view; it adds the feedback and issues
	 * tab flags read from the form's own settings, and the section tabs.
	 */
	public FormBean buildTemplateQuetions(final Form form) {
		FormBean f = buildShort(form);
		
        if(form.getFormTemplate() != null  && form.getFormTemplate().getTemplateSettings() != null &&
            !StringUtils.isBlank(form.getFormTemplate().getTemplateSettings().getNameKey())) {
        	f.setBaseTemplate(i18n.getText(form.getFormTemplate().getTemplateSettings().getNameKey()));
        }

        if(form.getWorkflow() != null && !StringUtils.isBlank(form.getWorkflow().getDisplayName())) {
        	f.setWorkflow(form.getWorkflow().getDisplayName());
        }

        FormSettingBean setting = new FormSettingBean(showFeedbackTab(form), showIssuesTab(form));
        f.setSettings(setting);

        f.setTabs(getTabData(form));
        
		return f;
	}
	
	/**
	 * Builds one tab per section of the template settings, in the order they are returned, named
	 * by the translated section title; a form without a template gives no tabs.
	 */
	private List<FormTabDetailsBean> getTabData(final Form form) {

		List<FormTabDetailsBean> tabs = new ArrayList<>();
		
    	if(form.getFormTemplate() != null) {   	
    		for (FormQuestionSectionsEnum section : form.getFormTemplate().getTemplateSettings().getSections()) {
				FormTabDetailsBean tab = new FormTabDetailsBean();
				tab.setTabName(i18n.getText(section.getTitleKey()));
				tab.setFields(getFieldBeans(form, section));
				tabs.add(tab);
			}
    	}
		
		return tabs;
    }
	
	
	/**
	 * Sorts the section's field list itself into ascending sequence order, so sequences 3, 1, 2
	 * come out as 1, 2, 3; a null list gives no fields.
	 */
	private List<FormFieldBean> getFieldBeans(final Form form, FormQuestionSectionsEnum section) {

		List<FormFieldBean> fieldsBean = new ArrayList<>();
		List<Field> fields = form.getSectionFields(section.getId());
		if(fields != null) {
			Collections.sort(fields, new Comparator<Field>() {

				@Override
				public int compare(final Field o1, final Field o2) {
					// Both sequence values are unboxed here, so every field of a section must have
					// a sequence.
					return o1.getSequence().intValue()- o2.getSequence().intValue();
				}
		    });
			
			for (Field field : fields) {
				FormFieldBean fieldBean = getfieldBean(field);
				fieldsBean.add(fieldBean);	
			}
		}
		return fieldsBean;
	}
	
    /**
     * Values under the "en" object are read with defaults: weightage 0 and empty text for label,
     * value and description. The question name and settings are attached only at the end, so if
     * the settings are not valid JSON or have no "en" object, the error is logged and the bean is
     * returned with neither.
     */
    private FormFieldBean getfieldBean(final Field field) {
		FormFieldBean fieldBean = new FormFieldBean();
		FormFieldSettingsBean formFieldSettingBean = new FormFieldSettingsBean();
		try {
			JSONObject settingsJson = new JSONObject(field.getSettings());
			JSONObject settingsData = settingsJson.getJSONObject("en");
			// getInt gives an int, which the conditional widens to long because of 0L, before it
			// is boxed as Long.
			Long weightage = settingsData.has("weightage") ? settingsData.getInt("weightage") : 0L;
			String quetion = settingsData.has("label") ? settingsData.getString("label") : "";
			String defaultValue = settingsData.has(VALUE) ? settingsData.getString(VALUE) : "";
			String instructions = settingsData.has(DESCRIPTION) ? settingsData.getString(DESCRIPTION) : "";
			String isMandetory = i18n
					.getText(NO_TEXT);
			// "required" is read from the top level of the settings, not from the "en" block; when
			// it is missing the field is shown as not mandatory.
			if (settingsJson.has("required") && settingsJson.getBoolean("required")) {
				isMandetory = i18n.getText(YES_TEXT);
			}
			
			formFieldSettingBean.setQuestionType(field.getType());
			formFieldSettingBean.setQuestionId(field.getId());
			formFieldSettingBean.setSequenceId(field.getSequence()!=null ? field.getSequence().intValue() : 0);
			
			setOtherFieldsData(field, formFieldSettingBean, instructions, isMandetory, settingsData, weightage);
			
			// Group fields take their heading from "text" when present, replacing the "label"
			// value read above.
			if(field.getType().equals(FieldTypeEnum.GROUP.getType())) {
				if (settingsData.has("text")) {
					quetion = settingsData.getString("text");
				}
			}
			
			setChoicAndScaleData(field, formFieldSettingBean, instructions, isMandetory, settingsData, weightage,
					defaultValue);
			
			fieldBean.setQuestionName(quetion);
			fieldBean.setSettings(formFieldSettingBean);
			
		} catch (JSONException e) {
			LOGGER.error(String.format(EXCEPTION_TEXT, e.getMessage()));
		}
		return fieldBean;
	}

	/**
	 * Chooses which properties to fill by field type. Text, paragraph and date fields get default
	 * value, instructions and mandatory flag. The four choice types get choices through
	 * setChoiceFieldsData. Opinion scale and import-objectives fields get scale data, and
	 * weightage only for a scorable opinion scale. Yes/no and group fields get nothing here, since
	 * setOtherFieldsData has already handled them.
	 */
	private void setChoicAndScaleData(final Field field, final FormFieldSettingsBean formFieldSettingBean,
			final String instructions, final String isMandetory, final JSONObject settingsData, final Long weightage,
			final String defaultValue) {
		if(field.getType().equals(FieldTypeEnum.SINGLE_LINE_TEXT.getType()) || 
				field.getType().equals(FieldTypeEnum.PARAGRAPH_TEXT.getType()) || 
				field.getType().equals(FieldTypeEnum.DATE.getType())) {
			formFieldSettingBean.setDefaultValue(defaultValue);
			formFieldSettingBean.setInstructions(instructions);
			formFieldSettingBean.setIsMandatory(isMandetory);
			
		} else if(field.getType().equals(FieldTypeEnum.MULTIPLE_CHOICE.getType()) 
				|| field.getType().equals(FieldTypeEnum.CHECKBOX.getType()) 
				|| field.getType().equals(FieldTypeEnum.STAR_RATINGS.getType())
				|| field.getType().equals(FieldTypeEnum.DROPDOWN.getType())) {
			setChoiceFieldsData(formFieldSettingBean, field, instructions, isMandetory, weightage);
			
		} else if(field.getType().equals(FieldTypeEnum.OPINION_SCALE.getType()) || 
				field.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType())) {
			setScaleData(settingsData, formFieldSettingBean, field);
			formFieldSettingBean.setInstructions(instructions);
			formFieldSettingBean.setIsMandatory(isMandetory);
			
			if(field.getType().equals(FieldTypeEnum.OPINION_SCALE.getType()) && field.isScorable() ) {
				formFieldSettingBean.setWeightage(weightage);
			}
		}
	}

	/**
	 * Handles yes/no, date and group fields; a date field is also handled later in
	 * setChoicAndScaleData, so it ends up with both a date format and a default value.
	 */
	private void setOtherFieldsData(final Field field, final FormFieldSettingsBean formFieldSettingBean,
			final String instructions, final String isMandetory, final JSONObject settingsData, final Long weightage) {
		try {
			
			if(field.getType().equals(FieldTypeEnum.YES_NO.getType())) {
				
				formFieldSettingBean.setInstructions(instructions);
				formFieldSettingBean.setIsMandatory(isMandetory);
				formFieldSettingBean.setAddCommentBox(isAddCommentBox(field) ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
			}else if(field.getType().equals(FieldTypeEnum.DATE.getType())) {
				
				// Appends "yy" to the stored pattern, so "dd/MM/yy" becomes "dd/MM/yyyy"; a
				// missing key gives an empty format.
				String dateFormat = settingsData.has("dateFormat")? settingsData.getString("dateFormat")+ "yy" : "";
				formFieldSettingBean.setDateFormat(dateFormat);
			}else if(field.getType().equals(FieldTypeEnum.GROUP.getType())) {
				
				String details = "";
				if (settingsData.has(DESCRIPTION)) {
					details = settingsData.getString(DESCRIPTION);
				}
				formFieldSettingBean.setDetails(details);
				formFieldSettingBean.setScore(field.isScorable() ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
				
				if(field.isScorable()) {
					formFieldSettingBean.setWeightage(weightage);
				}
			}
		} catch (JSONException e) {
			LOGGER.error(String.format(EXCEPTION_TEXT, e.getMessage()));
		}
	}

	/**
	 * Every choice type gets choices, instructions, mandatory and comment-box flags. Only multiple
	 * choice, star ratings and OBJ_FIELD_TYPE also get a score flag, plus weightage when the field
	 * is scorable. Checkbox and dropdown fields get neither.
	 */
	private void setChoiceFieldsData(final FormFieldSettingsBean formFieldSettingBean, final Field field,
			final String instructions, final String isMandetory, final Long weightage) {
		formFieldSettingBean.setChoices(getChoiceList(field));
		formFieldSettingBean.setInstructions(instructions);
		formFieldSettingBean.setIsMandatory(isMandetory);
		formFieldSettingBean.setAddCommentBox(isAddCommentBox(field) ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
		if(field.getType().equals(FieldTypeEnum.MULTIPLE_CHOICE.getType()) 
				|| field.getType().equals(FieldTypeEnum.STAR_RATINGS.getType())
				|| field.getType().equals(FieldTypeEnum.OBJ_FIELD_TYPE.getType())) {
			formFieldSettingBean.setScore(field.isScorable() ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
			if(field.isScorable()) {
				formFieldSettingBean.setWeightage(weightage);
			}
		}
	}

	/**
	 * Choice ids come from the node's JSON text, so a numeric id 7 becomes 7, while text that is
	 * not a number becomes 0 through NumberUtils.toLong. A missing id leaves the id unset. A
	 * scorable field that is not a checkbox numbers its choices in order, so three choices score
	 * 1, 2 and 3.
	 */
	private List<FormFieldChoicesBean> getChoiceList(final Field field) {
		ArrayNode choices = getChoices(field);
		List<FormFieldChoicesBean> choicesList = new ArrayList<>();
		
		if(choices != null) {
			Long scoreCount = 1L;
			for (JsonNode choice : choices) {
				FormFieldChoicesBean c = new FormFieldChoicesBean();
				String choiceId = choice.get("id") != null ? choice.get("id").toString() : "";
				if(!StringUtils.isBlank(choiceId)) {
					c.setId(NumberUtils.toLong(choiceId));
				}
				c.setName(getChoiceName(choice));
				
				if(!field.getType().equals(FieldTypeEnum.CHECKBOX.getType()) && field.isScorable()) {
					c.setScore(scoreCount++);
				}
				
				choicesList.add(c);
			}
		}
		
		return choicesList;
	}

	/**
	 * A text node's JSON form includes its quotes, so the regex strips one leading and one
	 * trailing quote, turning "\"Good\"" into Good; a numeric name 5 simply becomes "5".
	 */
	private String getChoiceName(final JsonNode choice) {
		String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
		return choiceName.replaceAll("^\"|\"$", "");
	}

	/**
	 * The range is built as "start, end", so 1 and 5 give "1, 5" and a missing end gives "1, ".
	 * The extreme labels are the "en" choice names joined with ", ". The field's settings are
	 * parsed again through toJson for the choices and for the start-at-one, comment-box and score
	 * flags.
	 */
	private void setScaleData(final JSONObject settingsData,
			final FormFieldSettingsBean formFieldSettingBean, final Field field) {
		try {
			String start = "";
			if (settingsData.has(START)) {
				start = settingsData.getString(START);
			}
			String end = "";
			if (settingsData.has("end")) {
				end = settingsData.getString("end");
			}
			formFieldSettingBean.setRange(start + ", " + end);
			JsonNode settingsJsonNode = toJson(field).get(SETTING_JSON);
			formFieldSettingBean.setStartAtOne(isStartScaleOne(settingsJsonNode) ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
			ArrayNode choices = JsonNodeFactory.instance.arrayNode();
			// If the settings have no "en" block the default empty array stays; if "en" has no
			// "choices" key the cast gets null, which the check below allows for.
			if(settingsJsonNode != null && settingsJsonNode.get("en") != null) {
				choices = (ArrayNode) settingsJsonNode.get("en").get("choices");
			}
			
			List<String> choicesList = new ArrayList<>();
			if(choices != null) {
				for (JsonNode choice : choices) {
					String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
					choicesList.add(choiceName.replaceAll("^\"|\"$", ""));
				}
			}
			formFieldSettingBean.setExtremeLabels(String.join(", ", choicesList));
			
			formFieldSettingBean.setAddCommentBox(isAddCommentBox(field) ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));
			formFieldSettingBean.setScore(field.isScorable() ? i18n.getText(YES_TEXT) : i18n.getText(NO_TEXT));

		} catch (JSONException e) {
			LOGGER.error(String.format(EXCEPTION_TEXT, e.getMessage()));
		}
	}
    
	/**
	 * Copies the field's metadata and raw settings string into a new Jackson object, and adds the
	 * parsed settings under SETTING_JSON. If parsing fails, that key is left out, so callers
	 * reading it get null and fall back to their defaults. Each call parses the settings again
	 * with a new ObjectMapper.
	 */
	public JsonNode toJson(final Field field) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("name", field.getName());
        node.put("id", field.getId().toString());
        node.put("sequenceNo", field.getSequence());
        node.put("type", field.getType());
        node.put("section", field.getSection());
        node.put("settings", field.getSettings());

        ObjectMapper mapper = new ObjectMapper();
        
        try {
			JsonNode settingsJson = mapper.readTree(field.getSettings());
	        node.put(SETTING_JSON, settingsJson);
		} catch (JsonProcessingException e) {
			LOGGER.error(String.format("JsonProcessingException in the form rest api to read the JSON setting %s", e.getMessage()));
		} catch (IOException e) {
			LOGGER.error(String.format("IOException in the form rest api to read the JSON setting %s", e.getMessage()));
		} 
        
        return node;
	}
	
	/**
	 * A missing "startScaleOne" key, or no settings at all, gives false.
	 */
	public boolean isStartScaleOne(final JsonNode settingsJson) {
		boolean isStartScaleOne = false;
		if (settingsJson != null) {
			JsonNode startScaleOne = settingsJson.get("startScaleOne");
			if (startScaleOne != null) {
				isStartScaleOne = startScaleOne.asBoolean();
			}
		}
		return isStartScaleOne;
	}

	/**
	 * Reads "addCommentBox" from the top level of the field's parsed settings; missing or
	 * unparsable settings give false.
	 */
	public boolean isAddCommentBox(final Field field) {
		JsonNode settingsJson = toJson(field).get(SETTING_JSON);
		boolean isAddCommentBox = false;
		if (settingsJson != null) {
			JsonNode commentBox = settingsJson.get("addCommentBox");
			if (commentBox != null) {
				isAddCommentBox = commentBox.asBoolean();
			}
		}
		return isAddCommentBox;
	}
	
	public boolean showFeedbackTab(final Form form) {
		return getOtherSettingValue(FormSettingsEnum.SHOW_FEEDBACK_TAB ,form);
	}
	
	public boolean showIssuesTab(final Form form) {
		return getOtherSettingValue(FormSettingsEnum.SHOW_ISSUES_TAB, form);
	}

	/**
	 * Reads en.otherSettings.<key> from the form's own settings and returns true only when both
	 * "show" and "value" are true, so {"show":true,"value":false} gives false. path gives a
	 * missing node instead of null, so any absent level reads as false. Blank settings, a null
	 * setting or a parse error also give false.
	 */
	private boolean getOtherSettingValue(final FormSettingsEnum setting, final Form form) {
		boolean show = false;
		if(StringUtils.isNotBlank(form.getSettings()) && setting != null) {

			ObjectMapper mapper = new ObjectMapper();
			JsonNode settingsJson = null;
			try {
				settingsJson = mapper.readTree(form.getSettings());
			} catch (JsonProcessingException e) {
				LOGGER.error(String.format("JsonProcessingException in the form rest api to read the JSON setting %s", e.getMessage()));
			} catch (IOException e) {
				LOGGER.error(String.format("IOException in the form rest api to read the JSON setting %s", e.getMessage()));
			}
			
			if(settingsJson != null) {

				boolean confSetting = settingsJson.path("en")
						.path("otherSettings")
						.path(setting.getKey())
						.path("show").asBoolean();
				
				boolean confValue = settingsJson.path("en")
						.path("otherSettings")
						.path(setting.getKey())
						.path(VALUE).asBoolean();
				
				show = confSetting && confValue;
			}
		}
		return show;
	}

	/**
	 * For "OpinionScale" fields the choices are made from the "en" start and end, inclusive, so 1
	 * to 5 gives ids 1 to 5 named "1" to "5", and a start above the end gives none. Other types
	 * return the stored "en" choices array, which is null when the key is missing. Settings
	 * without an "en" block give an empty array.
	 */
	public ArrayNode getChoices(Field field) {
		JsonNode settingsJson = toJson(field).get(SETTING_JSON);
		ArrayNode choices = JsonNodeFactory.instance.arrayNode();
		if(settingsJson != null && settingsJson.get("en") != null) {
			if("OpinionScale".equals(field.getType())) {
				JsonNode startNode = settingsJson.get("en").get(START);
				JsonNode endNode = settingsJson.get("en").get("end");
				Integer start = startNode.asInt();
				Integer end = endNode.asInt();
				
				for(Integer i = start; i <= end; i++) {
					ObjectNode choice = JsonNodeFactory.instance.objectNode();
					choice.put("id", i);
					choice.put("name", i.toString());
					choices.add(choice);
				}
			} else {
				choices = (ArrayNode) settingsJson.get("en").get("choices");
			}
		}
		return choices;
    }
}
