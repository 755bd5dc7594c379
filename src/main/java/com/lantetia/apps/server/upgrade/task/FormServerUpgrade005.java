/*
 * Replaces the stored descriptor of two performance-review workflows for the company with XML read
 * from files. Each workflow is looked up by its WorkFlowEnum key, and a found workflow gets the
 * file content and an updateWorkflow call. A missing workflow is skipped without an error.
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
public class FormServerUpgrade005 extends UpgradeTask{
	private UpgradeVersion uv = UpgradeVersion.valueOf(82);
	
	private final WorkflowService workflowService;
	
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade005.class);

	@Inject
	public FormServerUpgrade005(final WorkflowService workflowService) {
		this.workflowService = workflowService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// A null result means no workflow is found under this key, and nothing is created for it.
		Workflow parallelWf = workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());
		if(parallelWf != null) {
			// The file is read only after the workflow is found, so a company without this
			// workflow causes no file read.
			String wfXml = CommonUtils
					.getFileContent("/workflow/001_performance_review_self_manager_parallel.xml");
			parallelWf.setDescriptor(wfXml);
			workflowService.updateWorkflow(parallelWf);
		}
		
		// This lookup is independent of the first, so a missing parallel workflow does not stop
		// this one.
		Workflow oneOnOneWf = workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
		if(oneOnOneWf != null) {
			String wfXml = CommonUtils
					.getFileContent("/workflow/001_performance_review_one_on_one_discussions.xml");
			oneOnOneWf.setDescriptor(wfXml);
			workflowService.updateWorkflow(oneOnOneWf);
		}
		logger.error("Upgrade VERSION_82 is executed");
	}

}
