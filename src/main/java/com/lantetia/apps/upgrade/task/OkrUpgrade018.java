/*
 * Pages through a company's system views whose visibility is owner-only or selected-users, 100 at
 * a time in ascending id order, and saves each one again through ObjectiveService with its type
 * set to 1 and the company id filled in. upgrade drives the paging and passes each page's content
 * to updateViews, which converts and saves every view in it. The whole pass runs in one
 * transaction.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.view.ViewFilter;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrUpgrade018 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(OkrUpgrade018.class);
	/**
	 * Version that this task reports through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(134);

	private final ObjectiveService objectiveService;

	@Inject
	public OkrUpgrade018(ObjectiveService objectiveService) {
		this.objectiveService = objectiveService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		ViewDao<View> viewDao = BeanCreator.getBean(ViewDao.class);
		Page<View> views;
		// The first page holds 100 rows sorted by id, so the pages follow a fixed order that
		// nextPageable can step through.
		Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));

		ViewFilter filter = new ViewFilter();
		filter.setSystem(true);
		filter.setVisibilities(Arrays.asList(SharedWithOptsEnum.OWNER.getId().intValue(),
				SharedWithOptsEnum.SELECT_USERS.getId().intValue()));
		// The body runs at least once; an empty first page skips updateViews and, having no next
		// page, ends the loop.
		do {
			views = viewDao.getAllViewsByType(companyId, request, 1, filter,
					new ViewConverterConfig());
			if (views.hasContent()) {
				updateViews(companyId, views.getContent());
			}
			if (views.hasNext()) {
				request = views.nextPageable();
			}
		} while (views.hasNext());

		logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());

	}

	private void updateViews(Long companyId, List<View> views) {

		for (View view : views) {
			// The stored entity is converted with a null second argument, and then type 1 and the
			// company id are set on the result before saving, so every view is written back with
			// those two values.
			ObjectiveViewVo vo = Common.toObjectiveViewVo(view, null);
			vo.setType(1);
			vo.setCompanyId(companyId);
			objectiveService.updateView(companyId, vo);
		}
	}

}
