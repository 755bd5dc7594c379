package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.vo.FormTemplateVo;

import java.util.List;

import org.springframework.data.domain.PageRequest;

/**
 * The Form Template Service interface.
 *
 */
public interface FormTemplateService {

	/**
	 * Create a FormTemplate.
	 *
	 * @param companyId  the Company id
	 * @param templateVo the FormTemplateVo
	 * @return the FormTemplate created
	 */
	FormTemplate createTemplate(Long companyId, FormTemplateVo templateVo);

	/**
	 * Return all FormTemplates for a User.
	 *
	 * @param companyId the Company id
	 * @param user      the User for whom to get the templates
	 * @param page      the page Request
	 * @return all the FormTemplates
	 */
	List<FormTemplateVo> findAllDefault(Long companyId, User user, PageRequest page);

	/**
	 * Get Template by its name.
	 * 
	 * @param companyId    the Company Id
	 * @param templateType the TemplateType
	 * @return the FormTemplate found
	 */
	FormTemplate getTemplateByName(Long companyId, String templateType);

	/**
	 * Update a Form Template.
	 * 
	 * @param companyId  the Company Id
	 * @param templateVo the FormTemplateVo.
	 * @return the modified template.
	 */
	FormTemplate updateTemplate(Long companyId, FormTemplateVo templateVo);
}
