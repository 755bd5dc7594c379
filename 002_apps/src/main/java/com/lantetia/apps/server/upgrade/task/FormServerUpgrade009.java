/*
 * Version 138 task that marks every form whose created-by column equals "System" as default,
 * saving each entity one at a time.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade009 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(138);
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade009.class);
	private final ActiveObjects ao;


	@Inject
	public FormServerUpgrade009(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Uppercasing gives the column CREATED_BY, and the match is on the literal value "System".
		// companyId plays no part in the query.
		Query query = Query.select().where("created_by".toUpperCase() + " = ? ", "System");
		FormEntity[] entities = ao.find(FormEntity.class, query);
		// An empty result means nothing is saved. Forms that are already default are saved again
		// with the same value.
		for(FormEntity e:entities) {
			e.setIsDefault(true);
			e.save();	
		}
		logger.error("Upgrade task {} executed", uv);
	}

}
