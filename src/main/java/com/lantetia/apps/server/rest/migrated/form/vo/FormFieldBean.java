/*
 * Holds one question of a form for XML and JSON output under the element name "formField". In this
 * document, FormBeanBuilder sets only questionName and settings; the id, URL, response and
 * objective properties stay null unless other code sets them. The response property holds a
 * FormFieldResponseBean.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="formField")
public class FormFieldBean {
	
	@XmlElement
	private Long id;
	
    @XmlElement
    private String questionName;
    
    @XmlElement
    private FormFieldSettingsBean settings;
    
    // Because the field name itself starts with "get", its accessors are named
    // getGetTemplateQuestionsUrl and setGetTemplateQuestionsUrl.
    @XmlElement
    private String getTemplateQuestionsUrl;
    
    @XmlElement
    private String responseValue;
    
    @XmlElement
    private FormFieldResponseBean response;
    
    @XmlElement
    private List<FormObjectiveFieldResponseBean> objectives;
    

	public String getQuestionName() {
		return questionName;
	}

	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

	public FormFieldSettingsBean getSettings() {
		return settings;
	}

	public void setSettings(FormFieldSettingsBean settings) {
		this.settings = settings;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGetTemplateQuestionsUrl() {
		return getTemplateQuestionsUrl;
	}

	public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
		this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
	}

	public String getResponseValue() {
		return responseValue;
	}

	public void setResponseValue(String responseValue) {
		this.responseValue = responseValue;
	}

	public FormFieldResponseBean getResponse() {
		return response;
	}

	public void setResponse(FormFieldResponseBean response) {
		this.response = response;
	}

	public List<FormObjectiveFieldResponseBean> getObjectives() {
		return objectives;
	}

	public void setObjectives(List<FormObjectiveFieldResponseBean> objectives) {
		this.objectives = objectives;
	}
	
}
