/*
 * Fills in a missing workflow on each of the company's distributions by copying the workflow id
 * from the distribution's form. It loads the distributions through DistributionDao with a
 * converter config, checks each one, and writes back through updateDistribution only the
 * distributions it changes.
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
	public FormServerUpgrade006(final DistributionDao<Distribution> dao) {
		this.dao = dao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Any failure is logged and thrown again, so the caller does not record this step as done.
		try {			
			// Both the distribution config and its nested form config get a
			// WorkflowConverterConfig, which matches the two workflow reads, on the distribution
			// and on its form, in the check below.
			DistributionConverterConfig config = new DistributionConverterConfig();
			config.setWorkflowConverterConfig(new WorkflowConverterConfig());
			FormConverterConfig formConfig = new FormConverterConfig();
			formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
			config.setFormConverterConfig(formConfig);
			List<Distribution> distributions = dao.findAllByDistribution(companyId, config);			
			for(Distribution distribution : distributions){
				// Example: a distribution with no workflow whose form has workflow id 7 ends with
				// id 7 on both the new WorkflowVo and the workflowId field. A distribution that
				// already has a workflow, or whose form or form workflow is null, is not written.
				if(distribution.getWorkflow() == null && distribution.getForm()!= null && distribution.getForm().getWorkflow() != null) {
					// The WorkflowVo carries only the id; no other workflow field is set here.
					WorkflowVo workflow = new WorkflowVo();
					workflow.setId(distribution.getForm().getWorkflow().getId());
					distribution.setWorkflow(workflow);
					distribution.setWorkflowId(distribution.getForm().getWorkflow().getId());
					dao.updateDistribution(companyId, distribution );		
				}
			}
			logger.error("Upgrade VERSION_93 is executed");
		}catch (Exception e) {
			String error ="Error while upgrading FormServerUpgrade006";
			logger.error(error, e);
			throw new RuntimeException(error, e);
		}
	}
}
