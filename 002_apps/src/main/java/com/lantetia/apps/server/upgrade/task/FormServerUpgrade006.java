/*
 * Version 93 task that fills in the missing workflow link on distributions. For each distribution
 * of the company that has no workflow of its own but whose form has one, it copies the form's
 * workflow id onto the distribution and saves it through the DAO. Any exception is logged and
 * rethrown wrapped in a RuntimeException, so a failure stops the task instead of being swallowed.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.persistence.dao.distribution.DistributionDao;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.WorkflowVo;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade006 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(93);
	private static final Logger logger = LoggerFactory.getLogger(FormServerUpgrade006.class);
	private final DistributionDao<Distribution> dao;	
	
	@Inject
	public FormServerUpgrade006(DistributionDao<Distribution> dao) {
		this.dao = dao;	
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		try {		
			// The config nests a WorkflowConverterConfig both directly and inside the
			// FormConverterConfig, matching the two workflow levels checked below. It is passed to
			// findAllByDistribution.
			DistributionConverterConfig config = new DistributionConverterConfig();
			config.setWorkflowConverterConfig(new WorkflowConverterConfig());
			FormConverterConfig formConfig = new FormConverterConfig();
			formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
			config.setFormConverterConfig(formConfig);
			List<Distribution> distributions = dao.findAllByDistribution(companyId, config);
			for (Distribution distribution : distributions) {
				// Only distributions with no workflow whose form carries a workflow are changed;
				// distributions that already have a workflow keep it. For example, a distribution
				// whose form's workflow id is 7 gets workflowId 7.
				if (distribution.getWorkflow() == null && distribution.getForm() != null
						&& distribution.getForm().getWorkflow() != null) {
					// Only the id is set on the new WorkflowVo. Both the object and the workflowId
					// field carry the same form workflow id.
					WorkflowVo workflow = new WorkflowVo();
					workflow.setId(distribution.getForm().getWorkflow().getId());
					distribution.setWorkflow(workflow);
					distribution.setWorkflowId(distribution.getForm().getWorkflow().getId());
					dao.updateDistribution(companyId, distribution);
				}
			}
			logger.error("Upgrade VERSION_93 is executed");
		} catch (Exception e) {
			String error = "Error while upgrading FormServerUpgrade006";
			logger.error(error, e);
			throw new RuntimeException(error, e);
		}

	}

}
