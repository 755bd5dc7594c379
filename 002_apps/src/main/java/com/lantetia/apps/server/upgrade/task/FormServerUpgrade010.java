/*
 * Version 144 task that adjusts permission options under the permission module
 * "prm_frm_view_temp". When that module exists, it moves the option
 * "prm_frm_view_temp_default_temp" to sequence 4. It also creates the option
 * "prm_frm_view_temp_for_shared" at sequence 3 if that option is missing. When the module is
 * absent, nothing changes. The sequence update goes straight through ActiveObjects, while the
 * lookup and creation of the new option go through the permission services.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade010 extends UpgradeTask {

	private static Logger logger = LoggerFactory.getLogger(FormServerUpgrade010.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(144);
	private final PermissionOptionService permissionOptionService;
	private final PermissionModulesService permissionModulesService;
	private final ActiveObjects ao;

	
	@Inject
	public FormServerUpgrade010(PermissionOptionService permissionOptionService, PermissionModulesService permissionModulesService,
			ActiveObjects ao) {
		this.permissionOptionService = permissionOptionService;
		this.permissionModulesService = permissionModulesService;
		this.ao = ao;
	}


	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		Optional<PermissionModules> viewOpt = permissionModulesService.findById("prm_frm_view_temp");
		if(viewOpt.isPresent()) {

			// Uppercasing gives the column ID, and the query matches the one option id literally.
			Query query = Query.select().where("id".toUpperCase()+" = ?", "prm_frm_view_temp_default_temp");
			PermissionOptionEntity[] entities = ao.find(PermissionOptionEntity.class, query);
			// When no row matches, the sequence update is skipped. Only the first element is
			// updated.
			if (entities.length > 0) {
				PermissionOptionEntity entity = entities[0];
				// The existing option moves to 4, leaving sequence 3 for the option created below.
				entity.setSequence(4);
				entity.save();
			}

			Optional<PermissionOption> permOptionOpt = permissionOptionService.findById("prm_frm_view_temp_for_shared");
			// The presence check keeps a rerun from creating a second option with the same id.
			if(!permOptionOpt.isPresent()) {
				// The arguments are the new id, the parent module taken from viewOpt, a key
				// string, and sequence 3.
				PermissionOptionVo vo = new PermissionOptionVo("prm_frm_view_temp_for_shared", viewOpt.get(), "com.lantetia.apps.core.permissions.option.4", 3);
				permissionOptionService.create(vo);
			}
			
		}
		
		// Logs the numeric version taken from getUpgradeVersion.
		logger.info("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
		
	}

}
