package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.scheduler.job.OkrJobHandler;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.BeanCreator;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate010 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(108);

	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate010.class);

	private final OkrJobHandler okrJobHandler;

	@Inject
	public OkrUpgradeTemplate010(OkrJobHandler okrJobHandler) {
		this.okrJobHandler = okrJobHandler;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		// The service is looked up at run time from BeanCreator rather than injected through the
		// constructor like the job handler.
		ObjectiveCycleService service = BeanCreator.getBean(ObjectiveCycleService.class);
		
		List<ObjectiveCycle> cycles = service.findAllByCompanies(null);
		
		for (ObjectiveCycle cycle : cycles)
		{
			// Every cycle is passed along with the same companyId this task was called with.
			okrJobHandler.runCycleStatusUpdateJob(companyId, cycle);
		}
		
		logger.error("Upgrade task {} executed", uv);
	}
}
