/*
 * Copies a persistence ViewEntity into a ViewVo field by field and returns it as the View type,
 * and maps lists of entities the same way. toViewImpl copies the audit fields and the id. It
 * converts the owner through UserConverter only when the config carries an owner config, then
 * hands the remaining fields to setOtherInfo. toViewImplCollection calls toViewImpl for each
 * element.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.vo.view.ViewVo;

import java.util.ArrayList;
import java.util.List;

/*
 * Implements the View converter API. The class converts ViewEntity to
 * ViewVo depending on ViewConverterConfig input.
 * 
 */
public class ViewConverter {

	/**
	 * Static utility holder; the private constructor blocks instantiation.
	 */
	private ViewConverter() {
	}

	/**
	 * Converts ViewEntity to ViewVo
	 * 
	 * @param view
	 *            The view object
	 * @param viewConverterConfig
	 *            The ViewConverterConfig object
	 * @return View
	 */
	public static View toViewImpl(final ViewEntity view, final ViewConverterConfig viewConverterConfig) {
		// Stays null for a null entity, so callers get null back rather than an empty value
		// object.
		ViewVo viewVo = null;
		if (null != view) {
			viewVo = new ViewVo();
			if (null != view.getCreatedBy()) {
				viewVo.setCreatedBy(view.getCreatedBy());
			}

			if (null != view.getCreated()) {
				viewVo.setCreated(view.getCreated());
			}

			if (null != view.getModifiedBy()) {
				viewVo.setModifiedBy(view.getModifiedBy());
			}

			if (null != view.getModified()) {
				viewVo.setModified(view.getModified());
			}

			if (null != view.getId()) {
				viewVo.setId(view.getId());
			}
			// The owner is converted only when both the owner config and the owner are non-null,
			// so callers decide whether the owner is included by setting or omitting the owner
			// config.
			if (null != viewConverterConfig.getOwnerConverterConfig() && view.getOwner() != null) {
				viewVo.setOwner(UserConverter.userEntityToVo(view.getOwner(),
						viewConverterConfig.getOwnerConverterConfig()));
			}

			setOtherInfo(view, viewVo);
		}
		return viewVo;
	}

	/**
	 * Each field is copied only when non-null, so a null in the entity never overwrites a value
	 * the new ViewVo already holds.
	 */
	private static void setOtherInfo(final ViewEntity view, final ViewVo viewVo) {
		if (null != view.getName()) {
			viewVo.setName(view.getName());
		}

		if (null != view.getType()) {
			viewVo.setType(view.getType());
		}

		if (null != view.getFilters()) {
			viewVo.setFilters(view.getFilters());
		}

		if (null != view.getColumns()) {
			viewVo.setColumns(view.getColumns());
		}

		if (null != view.getSharedWith()) {
			viewVo.setSharedWith(view.getSharedWith());
		}

		if (null != view.getSystem()) {
			viewVo.setSystem(view.getSystem());
		}

		if (null != view.getDeleted()) {
			viewVo.setDeleted(view.getDeleted());
		}

		if (null != view.getDefaultSequence()) {
			viewVo.setDefaultSequence(view.getDefaultSequence());
		}
		if (null != view.getDescription()) {
			viewVo.setDescription(view.getDescription());
		}
	}

	/**
	 * Converts list of ViewEntity to list of View objects
	 * 
	 * @param viewsEntity
	 *            List of ViewEntity
	 * @param viewConverterConfig
	 *            ViewConverteConfig object
	 * @return List of View
	 */
	public static List<View> toViewImplCollection(final List<ViewEntity> viewsEntity,
			final ViewConverterConfig viewConverterConfig) {
		// A null input list gives an empty list, not null.
		if (null == viewsEntity) {
			return new ArrayList<>();
		}
		// Presized to the input; the output keeps the input order and length, and a null element
		// yields a null entry because toViewImpl returns null for it.
		final List<View> views = new ArrayList<>(viewsEntity.size());
		for (ViewEntity viewEntity : viewsEntity) {
			views.add(toViewImpl(viewEntity, viewConverterConfig));
		}
		return views;
	}
}
