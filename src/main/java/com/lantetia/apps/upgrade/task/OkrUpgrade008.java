/*
 * Upgrade step tied to version 55 that changes no data: its upgrade method ignores the company id
 * and the previous version and only writes a log message saying the step ran.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.upgrade.UpgradeVersion;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade008 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(55);
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade008.class);

	@Inject
	public OkrUpgrade008() {
		super();
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	    logger.error("Upgrade VERSION_55 is executed");
	}

}
