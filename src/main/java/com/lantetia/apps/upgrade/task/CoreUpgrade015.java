/*
 * Ensures that a company has its default dashboard view, as upgrade version 110. upgrade asks
 * ViewDao whether system view 7 exists. Only when the answer is exactly FALSE does it build a new
 * view named from the localized default-dashboard text, shared with all users and given default
 * sequence 1, and store it. Any exception in this path is caught and logged, so the caller sees
 * the task return normally.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.view.ViewVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Core upgrade task to add default Dashboard if not present for each company
 *
 *
 */
@Component
public class CoreUpgrade015 extends UpgradeTask {

	private static final Logger logger = LoggerFactory.getLogger(CoreUpgrade015.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(110);
	private final ViewDao<View> viewDao;
	private final I18n i18n;

	@Inject
	public CoreUpgrade015(ViewDao<View> viewDao, I18n i18n) {
		this.viewDao = viewDao;
		this.i18n = i18n;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		try {
			// 7 is the dashboard system view id
			Boolean isPresent = viewDao.isSystemViewPresent(companyId, 7);

			// Boolean.FALSE.equals treats a null answer like TRUE, so nothing is created, and it
			// avoids the NullPointerException that unboxing null would throw.
			if (Boolean.FALSE.equals(isPresent)) {
				View v = new ViewVo(null, companyId, null, i18n.getText("com.lantetia.apps.core.default.dashboard"),
						7, null, null, Boolean.TRUE,
						SharedWithOptsEnum.ALL_USERS.getId().intValue());
				// The default sequence is not among the constructor arguments, so it is set on the
				// built view before create.
				v.setDefaultSequence(1);
				viewDao.create(companyId, v);
			}
			logger.error("Upgrade {} is executed", getUpgradeVersion().getVersion());
		} catch (Exception e) {
			logger.error("Error while creating default dashboard");
		}
	}
}
