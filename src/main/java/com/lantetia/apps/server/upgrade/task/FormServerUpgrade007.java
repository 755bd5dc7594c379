/*
 * Reloads the descriptor of the company's one-on-one performance-review workflow from the same XML
 * file path that FormServerUpgrade005 reads, and saves it with updateWorkflow. If the company has
 * no such workflow, only the log line runs.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.CommonUtils;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade007 extends UpgradeTask{
	private UpgradeVersion uv = UpgradeVersion.valueOf(94);
	
	private final WorkflowService workflowService;
	
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade007.class);

	@Inject
	public FormServerUpgrade007(final WorkflowService workflowService) {
		this.workflowService = workflowService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		// A null result skips the file read and the update.
		Workflow oneOnOneWf = workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
		if(oneOnOneWf != null) {
			// The descriptor is replaced as a whole by the file content; nothing from the stored
			// descriptor is merged in.
			String wfXml = CommonUtils
					.getFileContent("/workflow/001_performance_review_one_on_one_discussions.xml");
			oneOnOneWf.setDescriptor(wfXml);
			workflowService.updateWorkflow(oneOnOneWf);
		}
		logger.error("Upgrade VERSION_94 is executed");
	}

}
