/*
 * Contract for company-scoped form templates: create and update from a FormTemplateVo, page
 * through the default templates, and look one up by id or by name, with an empty Optional when
 * there is none.
 */
package com.lantetia.apps.persistence.dao.form;

import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.vo.FormTemplateVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Data access for form templates.
 */
public interface FormTemplateDao<T extends FormTemplate> {

    FormTemplate create(Long companyId, FormTemplateVo formTemplateVo);

    Page<FormTemplate> findDefault(Long companyId, Pageable pageable);

    Optional<FormTemplate> findById(Long companyId, Long id);

    Optional<FormTemplate> findByName(Long companyId, String name);

    FormTemplate update(Long companyId, FormTemplateVo formTemplateVo);
}
