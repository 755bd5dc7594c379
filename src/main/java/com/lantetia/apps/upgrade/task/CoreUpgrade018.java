/*
 * Rewrites the description, system flag and permission-editability flag of every role in a company
 * as upgrade version 121. For each role loaded by RoleDao.findAll, it builds a RoleVo from the
 * entity and derives the three values from the role name alone. It then writes the VO back with
 * RoleDao.update, so earlier values of these fields are overwritten for all roles.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.RoleVo;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Update the description, system flag and permission editability for system defined and other roles
 *
 */
@Component
public class CoreUpgrade018 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(CoreUpgrade018.class);

	private UpgradeVersion uv = UpgradeVersion.valueOf(121);
	private RoleDao<Role> roleDao;
	private I18n i18n;

	@Inject
	public CoreUpgrade018(RoleDao<Role> roleDao, I18n i18n) {
		this.roleDao = roleDao;
		this.i18n = i18n;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<Role> roles = roleDao.findAll(companyId);
		for(Role role : roles) {
			RoleVo vo = RoleVo.populate(role);
			// Exactly four names count as system roles. Traced: "USER" gives system true and
			// editable true. "NO_ACCESS" gives system true and editable false. A custom role such
			// as "MANAGER" gives system false, editable true and the shared "other" description.
			boolean isSystem = "SUPER_ADMIN".equals(role.getName()) ||
					"HR_ADMIN".equals(role.getName()) ||
					"NO_ACCESS".equals(role.getName()) ||
					"USER".equals(role.getName());

			// System roles use a per-name message key, for example
			// "com.lantetia.apps.core.role.desc.USER"; all others share the "other" text.
			String description = isSystem ? i18n.getText("com.lantetia.apps.core.role.desc." + role.getName())
					: i18n.getText("com.lantetia.apps.core.role.desc.other");

			// Permission editing is blocked only for SUPER_ADMIN, HR_ADMIN and NO_ACCESS. USER is
			// a system role yet stays editable.
			boolean canEditPerm = !"SUPER_ADMIN".equals(role.getName()) &&
					!"HR_ADMIN".equals(role.getName()) &&
					!"NO_ACCESS".equals(role.getName());
			vo.setCanEditPermissions(canEditPerm);
			vo.setIsSystem(isSystem);
			vo.setDescription(description);
			roleDao.update(companyId, vo);
		}
		logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
	}
}
