/*
 * Declares the contract for a form template: id, company, internal name, responder type, a numeric
 * template type and settings kept as text. Jackson deserializes the interface as FormTemplateVo,
 * and Form points to one template through getFormTemplate.
 */
package com.lantetia.apps.persistence.entity.form;

import com.lantetia.apps.vo.FormTemplateSettings;
import com.lantetia.apps.vo.FormTemplateVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = FormTemplateVo.class)
public interface FormTemplate {

    public static final String ENTITY_NAME = "up_frm_templates";
    public static final String ID = "id";
    public static final String COMPANY_ID = "company_id";
    public static final String INTERNAL_NAME = "internal_name";
    public static final String SETTINGS = "settings";
    public static final String RESPONDER_TYPE = "responder_type";
    public static final String TEMPLATE_TYPE = "template_type";

    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getInternalName();

    void setInternalName(String internalName);

    String getSettingText();

    void setSettingText(String settingText);

    String getResponderType();

    void setResponderType(String responderType);

    Integer getTemplateType();

    void setTemplateType(Integer templateType);

    /**
     * The typed settings view has no setter here; only the text form can be set, through
     * setSettingText.
     */
    FormTemplateSettings getTemplateSettings();
}
