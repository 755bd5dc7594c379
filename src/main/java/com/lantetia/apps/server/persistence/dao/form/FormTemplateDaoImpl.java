/*
 * Stores and reads form templates as FormTemplateEntity rows through ActiveObjects, returning them
 * as FormTemplate objects built by FormTransformUtils. Creation records audit info through
 * AOUtils, while update touches only the settings column. findDefault counts all templates first,
 * then reads one page whose ORDER BY is derived from the Pageable's sort. The two single-row
 * lookups wrap their result in Optional.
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
public class FormTemplateDaoImpl implements FormTemplateDao<FormTemplate>
{

	private final ActiveObjects ao;
	private final AuthenticationContext authContext;

	@Inject
	public FormTemplateDaoImpl(@ComponentImport final ActiveObjects ao, AuthenticationContext authenticationContext)
	{
		// A null ActiveObjects fails here at construction; the authentication context is not
		// checked.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	@Override
	public FormTemplate create(Long companyId, FormTemplateVo formTemplateVo)
	{

		// The value object's setting text is stored in the SETTINGS column.
		final FormTemplateEntity formTemplateEntity = ao.create(
				FormTemplateEntity.class, 
				new DBParam("internal_name".toUpperCase(), formTemplateVo.getInternalName()), 
				new DBParam("responder_type".toUpperCase(), formTemplateVo.getResponderType()),
				new DBParam("settings".toUpperCase(), formTemplateVo.getSettingText()),
				new DBParam("template_type".toUpperCase(), formTemplateVo.getTemplateType()));

		AOUtils.setAuditInfoOnCreate(formTemplateEntity, authContext);
		return FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
	}

	@Override
	public Page<FormTemplate> findDefault(Long companyId, Pageable pageable)
	{
		final Query query = Query.select();
		// The count is taken before offset and limit are set, so it is the number of all templates
		// and becomes the page total.
		int total = ao.count(FormTemplateEntity.class, query);
		if (pageable != null)
		{
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());
			Sort sort = pageable.getSort();
			// Without a requested sort the rows are ordered by id. Properties that map to no column
			// are skipped.
			if (sort.isUnsorted())
				sort = Sort.by(Sort.Direction.ASC, "id");
			final List<String> orders = new ArrayList<>();
			for (Sort.Order order : sort)
			{
				// Each sort property is mapped to a column name by AOUtils; for the default sort
				// this yields a single clause of the form "<column> ASC".
				final String column = AOUtils.getFieldName(order.getProperty(), FormTemplateEntity.class);
				if (column != null)
					orders.add(column + " " + order.getDirection().name());
			}
			// If no property maps to a column, no ORDER BY is set at all.
			if (!orders.isEmpty())
				query.order(String.join(", ", orders));
		}

		final FormTemplateEntity[] frmTemplateEntitys = ao.find(FormTemplateEntity.class, query);
		final ArrayList<FormTemplateEntity> templates = Lists.newArrayList(frmTemplateEntitys);
		final List<FormTemplate> templateList = FormTransformUtils.toFormTemplateImplCollection(templates);
		// With a null pageable every template is returned, in a page marked as unpaged.
		return new PageImpl<FormTemplate>(templateList, pageable != null ? pageable : Pageable.unpaged(), total);
	}

	@Override
	public Optional<FormTemplate> findById(Long companyId, Long id)
	{

		FormTemplateEntity formTemplateEntity = ao.get(FormTemplateEntity.class, id);

		// The Optional is empty when the converted result is null.
		return Optional.ofNullable(FormTransformUtils.toFormTemplateImpl(formTemplateEntity));
	}

	@Override
	public Optional<FormTemplate> findByName(Long companyId, String name)
	{
		final FormTemplateEntity[] entities = ao.find(FormTemplateEntity.class,
				Query.select().where("internal_name".toUpperCase() + " = ?", name));

		FormTemplate formTemplate = null;
		// If several templates share the name, only the first one returned is used; no order is
		// requested, so which one that is depends on the database.
		if (entities.length > 0)
		{
			FormTemplateEntity formTemplateEntity = entities[0];
			formTemplate = FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
		}
		return Optional.ofNullable(formTemplate);
	}

	@Override
	public FormTemplate update(Long companyId, FormTemplateVo formTemplateVo)
	{
		FormTemplateEntity formTemplateEntity  = ao.get(FormTemplateEntity.class, formTemplateVo.getId());
		if (formTemplateEntity != null)
		{
			// Blank or null setting text leaves the stored settings unchanged, and no other column
			// is updated.
			if (StringUtils.isNotBlank(formTemplateVo.getSettingText()))
			{
				formTemplateEntity.setSettings(formTemplateVo.getSettingText());
			}
			formTemplateEntity.save();
		}
		// When no row has the id, the converter receives null.
		return FormTransformUtils.toFormTemplateImpl(formTemplateEntity);
	}

}
