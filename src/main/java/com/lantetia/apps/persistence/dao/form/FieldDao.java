/*
 * Contract for company-scoped form fields: create and update single fields, page through a form's
 * fields or fields of one type, list them by form and section or by distribution, and delete a
 * form's fields apart from an exclusion list.
 */
package com.lantetia.apps.persistence.dao.form;

import com.lantetia.apps.persistence.entity.form.Field;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Data access for the fields (questions) of a form.
 */
public interface FieldDao<T extends Field> {

    Field create(Long companyId, Field field);

    Field update(Long companyId, Field fieldObj);

    Page<Field> findAll(Long companyId, Long formId, Pageable pageable);

    void deleteAll(Long companyId, Long formId, List<Long> excludeList);

    List<Field> getFieldsByFormIdAndSection(Long companyId, Long formId, Long sectionId);

    List<Field> getFieldsByDistId(Long companyId, Long distId);

    Page<Field> findFieldsByType(Long companyId, String type, Pageable pageable);
}
