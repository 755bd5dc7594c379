/*
 * Upgrade task for version 82 that replaces the stored XML descriptor of two workflows, each
 * looked up by name for the given company, with the contents of bundled XML resource files. The
 * two workflows are handled independently: when one lookup returns null, that workflow is skipped
 * and the other is still updated. getUpgradeVersion exposes the version through the uv field.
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
public class FormServerUpgrade005 extends UpgradeTask {


	/**
	 * Fixed version under which this task is reported through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(82);
	private final WorkflowService workflowService;
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade005.class);
	
	@Inject
	public FormServerUpgrade005(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}


	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		// The lookup is scoped by companyId, so each company's copy of the workflow is updated
		// separately.
		Workflow parallelWf = this.workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());

        if (parallelWf != null) {
            // The whole descriptor is overwritten with the file's content, so any changes made to
            // this workflow's stored XML are replaced. A rerun writes the same content again.
            String wfXml = CommonUtils.getFileContent("/workflow/001_performance_review_self_manager_parallel.xml");
            parallelWf.setDescriptor(wfXml);
            this.workflowService.updateWorkflow(parallelWf);
        }

        Workflow oneOnOneWf = this.workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        if (oneOnOneWf != null) {
            String wfXml = CommonUtils.getFileContent("/workflow/001_performance_review_one_on_one_discussions.xml");
            oneOnOneWf.setDescriptor(wfXml);
            this.workflowService.updateWorkflow(oneOnOneWf);
        }
        logger.error("Upgrade VERSION_82 is executed");
	}
}
