/*
 * Re-saves some system views of one company through ObjectiveService as upgrade version 134. Views
 * fetched with type argument 1, the system flag, and OWNER or SELECT_USERS visibility are read 100
 * at a time in ascending id order. Each view on a page is converted with Common.toObjectiveViewVo,
 * given type 1 and the company id, and passed to objectiveService.updateView. The upgrade method
 * is marked @Transactional.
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
	private UpgradeVersion uv = UpgradeVersion.valueOf(134);
	
	private final ObjectiveService objectiveService;
		
	@Inject
	public OkrUpgrade018(ObjectiveService objectiveService) {
		this.objectiveService = objectiveService;		
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// ViewDao is looked up through BeanCreator when the method runs, instead of being injected
		// through the constructor like ObjectiveService.
		ViewDao<View> viewDao = BeanCreator.getBean(ViewDao.class);		
		Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));
		Page<View> views;
		
		ViewFilter filter = new ViewFilter();
		filter.setSystem(true);
		// The visibility ids are turned into int values with intValue before they go into the
		// filter's list.
		filter.setVisibilities(Arrays.asList(SharedWithOptsEnum.OWNER.getId().intValue(), SharedWithOptsEnum.SELECT_USERS.getId().intValue()));
		
		do {
			views = viewDao.getAllViewsByType(companyId, request, 1, filter, new ViewConverterConfig());
			if (views.hasContent()) {				
				updateViews(companyId, views.getContent());
			}
			if (views.hasNext()) {
				request = views.nextPageable();
			}
		} while(views.hasNext());
		
		logger.error("Upgrade task {} executed successfully", this.getUpgradeVersion().getVersion());		
	}

	private void updateViews(Long companyId, List<View> views) {
		ObjectiveViewVo vo;
		for (View view : views) {			
			vo = Common.toObjectiveViewVo(view, null);
			// The type is set to 1, the same value used to query the views, before each update.
			vo.setType(1);
			vo.setCompanyId(companyId);			
			objectiveService.updateView(companyId, vo);
		}		
	}
}
