/*
 * Renumbers system views. It loads every view flagged as system, of type 1 and not deleted, sorted
 * by ID, and writes 1, 2, 3 and so on into each one's default sequence.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate005 extends UpgradeTask {
	
	private static final Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate005.class);
	
	private UpgradeVersion uv = UpgradeVersion.valueOf(77);
	
	private final ActiveObjects ao;

	@Inject
	public OkrUpgradeTemplate005(ActiveObjects ao){
		this.ao = ao;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		// The three placeholders bind true, 1 and false in order, against column names written
		// upper-case in the raw WHERE and ORDER clauses.
		Query query = Query.select()
				.where("system".toUpperCase() + " = ?" +
						" AND " + "type".toUpperCase() + " = ?" +
						" AND " + "deleted".toUpperCase() + " = ? ",
						true, 1, false)
				.order("id".toUpperCase() + " ASC");
		ViewEntity[] defaultViews = ao.find(ViewEntity.class, query);
		if(defaultViews != null && defaultViews.length > 0){
			// Numbering starts at 1 and follows ascending ID, so views with IDs 4, 9 and 12 get
			// sequences 1, 2 and 3.
			Integer count = 1;
			for(ViewEntity view : defaultViews){
				view.setDefaultSequence(count);
				view.save();
				count++;
			}
		}
		logger.error("Upgrade VERSION_77 is executed");
	}

}
