/*
 * Serves as a plain-object implementation of FormTemplate that can be bound to XML by field and
 * that turns the stored JSON setting text into a FormTemplateSettings object on demand. populate
 * adapts any FormTemplate into this type. getTemplateSettings parses settingText the first time it
 * is called and keeps the result in templateSettings for later calls. supportedWorkflows is held
 * separately from the workflows inside the parsed settings.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FormTemplateVo extends AuditableVo implements FormTemplate {

	private static final long serialVersionUID = -2582445879854848744L;
	public static final String REVIEW_SELF_AND_MANAGER = "raw_appraisal_template";
	public static final String REVIEW_360_DEGREE = "upraise_360_review";
	public static final String CONFIDENTIAL_REVIEW = "raw_single_other_reviewer";
	public static final String SURVEY = "raw_single_self_reviewer";
	
	private Long id;
	private Long companyId;
	private String internalName;
	private String settingText;
	private String responderType;
	private Integer templateType;
	private List<WorkflowVo> supportedWorkflows;
	private FormTemplateSettings templateSettings;
	
	public FormTemplateVo() {
	}

  public FormTemplateVo(Long id, Long companyId, String internalName, String settings,
			String responderType, Integer templateType) {
	  this.id = id;
	  this.companyId = companyId;
	  this.internalName = internalName;
	  this.settingText = settings;
	  this.responderType = responderType;
	  this.templateType = templateType;
  }
  
  /**
   * Takes its arguments in a different order from the constructor above and leaves id null, so
   * callers must match the parameter order with care.
   */
  public FormTemplateVo(Long companyId, String internalName, Integer templateType,
      String responderType, String settingText) {
    this.companyId = companyId;
    this.internalName = internalName;
    this.settingText = settingText;
    this.responderType = responderType;
    this.templateType = templateType;
  }

	public static FormTemplateVo populate(FormTemplate formTemplate) {
		FormTemplateVo vo = new FormTemplateVo();
		// An argument that is already a FormTemplateVo is returned as the same instance rather
		// than copied, so changes to the result reach the caller's object. A null argument yields
		// an empty instance.
		if(formTemplate instanceof FormTemplateVo){
			vo = (FormTemplateVo)formTemplate;
		} else if(formTemplate != null) {
			// Only the six interface fields are copied. supportedWorkflows and the cached settings
			// start null, and the settings are parsed later from the copied text.
			vo.setId(formTemplate.getId());
			vo.setCompanyId(formTemplate.getCompanyId());
			vo.setInternalName(formTemplate.getInternalName());
			vo.setResponderType(formTemplate.getResponderType());
			vo.setSettingText(formTemplate.getSettingText());
			vo.setTemplateType(formTemplate.getTemplateType());
		}
		return vo;
	}
	
	public List<WorkflowVo> getSupportedWorkflows() {
		return supportedWorkflows;
	}

	public void setSupportedWorkflows(List<WorkflowVo> supportedWorkflows) {
		this.supportedWorkflows = supportedWorkflows;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getInternalName() {
		return internalName;
	}

	@Override
	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	@Override
	public String getSettingText() {
		return settingText;
	}

	@Override
	public void setSettingText(String settingText) {
		this.settingText = settingText;
	}

	@Override
	public String getResponderType() {
		return responderType;
	}

	@Override
	public void setResponderType(String responderType) {
		this.responderType = responderType;
	}

	@Override
	public Integer getTemplateType() {
		return templateType;
	}

	@Override
	public void setTemplateType(Integer templateType) {
		this.templateType = templateType;
	}

  @Override
	public FormTemplateSettings getTemplateSettings() {
		// Parsing runs only while the cache is null, so setting new settingText afterwards does
		// not refresh it, and setTemplateSettings bypasses parsing altogether.
		if (templateSettings == null) {
			ObjectMapper mapper = CustomObjectMapper.getMapper();
			try {
				templateSettings = mapper.convertValue(mapper.readTree(settingText),
						FormTemplateSettings.class);
				// Defaults the workflow list to empty so that getSupportedWorkflowsJson later
				// returns [] instead of failing.
				if (templateSettings.getSupportedWorkflows() == null) {
					templateSettings.setSupportedWorkflows(new ArrayList<>());
				}
				if (templateSettings.getSections() != null && templateSettings.getSections().length>0 ){
					List<SectionVo> sectionsList = new ArrayList<>();
					// Each section enum becomes a SectionVo with its id, title key and description
					// key, in the same order as the array.
					for(FormQuestionSectionsEnum fqs : templateSettings.getSections()) {
						SectionVo formQuestionSectionVo = new SectionVo(fqs.getId(),
						  fqs.getTitleKey(), fqs.getDescKey());
					sectionsList.add(formQuestionSectionVo);
					}
					templateSettings.setSectionsList(sectionsList);
				}
			} catch (Exception e) {
				// Any failure is only printed, and the method then returns the cache as it stands.
				// The cache is null if the parse itself failed, so the next call parses again.
				e.printStackTrace();
			}
		}
		return templateSettings;
	}

	public void setTemplateSettings(FormTemplateSettings templateSettings) {
		this.templateSettings = templateSettings;
	}
	
}
