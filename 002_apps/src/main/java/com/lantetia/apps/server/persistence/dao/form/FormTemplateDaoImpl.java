/*
 * Creates, updates and reads form templates held as Active Objects entities, converting each
 * entity to a FormTemplate through FormTransformUtils. Listing supports paging and sorting,
 * counting all rows before the page limits are applied. Name lookup matches the internal name
 * exactly and returns at most one template, and updating touches only the settings text.
 */
package com.lantetia.apps.server.persistence.dao.form;

import com.lantetia.apps.persistence.dao.form.FormTemplateDao;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.FormTemplateVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FormTemplateDaoImpl implements FormTemplateDao<FormTemplate> {

	private final AuthenticationContext authContext;
	private final ActiveObjects ao;

	@Inject
	public FormTemplateDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	/**
	 * Inserts a template from the value object's internal name, responder type, settings text and
	 * template type. Audit info is set on the created entity before it is converted.
	 */
	@Override
	public FormTemplate create(Long companyId, FormTemplateVo formTemplateVo) {
		final FormTemplateEntity formTemplateEntity = ao.create(FormTemplateEntity.class,
				new DBParam("internal_name".toUpperCase(),
						formTemplateVo.getInternalName()),
				new DBParam("responder_type".toUpperCase(),
						formTemplateVo.getResponderType()),
				new DBParam("settings".toUpperCase(), formTemplateVo.getSettingText()),
				new DBParam("template_type".toUpperCase(),
						formTemplateVo.getTemplateType()));
		AOUtils.setAuditInfoOnCreate(formTemplateEntity, this.authContext);
		return FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
	}

	/**
	 * Lists every template with no filter. When pageable is null, all rows come back unsorted and
	 * the page is marked unpaged.
	 */
	@Override
	public Page<FormTemplate> findDefault(Long companyId, Pageable pageable) {
		final Query query = Query.select();
		// Counted before offset and limit are set, so the total is the full row count.
		int total = ao.count(FormTemplateEntity.class, query);
		if (pageable != null) {
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());
			Sort sort = pageable.getSort();
			// Without a requested sort the rows are ordered by id. Properties that map to no column
			// are skipped.
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.ASC, "id");
			}
			final List<String> orders = new ArrayList<>();
			for (Sort.Order order : sort) {
				// Each sort property is mapped to a column through AOUtils. For example, two
				// mapped orders give "COL_A DESC, COL_B ASC".
				final String column = AOUtils.getFieldName(order.getProperty(), FormTemplateEntity.class);
				if (column != null) {
					orders.add(column + " " + order.getDirection().name());
				}
			}
			// If no requested property maps to a column, no ORDER BY is set at all.
			if (!orders.isEmpty()) {
				query.order(String.join(", ", orders));
			}
		}

		FormTemplateEntity[] frmTemplateEntitys = ao.find(FormTemplateEntity.class, query);
		final List<FormTemplateEntity> templates = Lists.newArrayList(frmTemplateEntitys);
		List<FormTemplate> templateList = FormTransformUtils.toFormTemplateImplCollection(templates);
		return new PageImpl<>(templateList, pageable != null ? pageable : Pageable.unpaged(), total);

	}

	/**
	 * The result is empty when the converter returns null for the looked-up entity.
	 */
	@Override
	public Optional<FormTemplate> findById(Long companyId, Long id) {

		FormTemplateEntity formTemplateEntity = ao.get(FormTemplateEntity.class, id);
		return Optional.ofNullable(FormTransformUtils.toFormTemplateImpl(formTemplateEntity));
	}

	/**
	 * Matches the internal name exactly. When several rows share a name, the first one Active
	 * Objects returns is used, and no order is set for that query.
	 */
	@Override
	public Optional<FormTemplate> findByName(Long companyId, String name) {
		FormTemplateEntity[] frmTemplateEntitys = ao.find(FormTemplateEntity.class,
				Query.select().where("internal_name".toUpperCase() + " = ?", name));
		FormTemplate formTemplate = null;
		if (frmTemplateEntitys.length > 0) {
			FormTemplateEntity formTemplateEntity = frmTemplateEntitys[0];
			formTemplate = FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
		}
		return Optional.ofNullable(formTemplate);
	}

	/**
	 * Only the settings text is written, and only when it is not null, empty or whitespace. The
	 * entity is saved even when nothing changed.
	 */
	@Override
	public FormTemplate update(Long companyId, FormTemplateVo formTemplateVo) {
        FormTemplateEntity formTemplateEntity = ao.get(FormTemplateEntity.class, formTemplateVo.getId());
        if (formTemplateEntity != null) {
        	if (StringUtils.isNotBlank(formTemplateVo.getSettingText())) {
        		formTemplateEntity.setSettings(formTemplateVo.getSettingText());
        	}
            formTemplateEntity.save();
        }
		// The entity may be null here when no template has the given id; it is passed to the
		// converter as is.
		return FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
	}

}
