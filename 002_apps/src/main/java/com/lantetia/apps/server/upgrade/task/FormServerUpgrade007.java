/*
 * Version 94 task that overwrites the descriptor of the company's one-on-one performance review
 * workflow with the content of the bundled XML file. It does nothing when the lookup returns null.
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
public class FormServerUpgrade007 extends UpgradeTask {


	private UpgradeVersion uv = UpgradeVersion.valueOf(94);
	private final WorkflowService workflowService;
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade007.class);
	
	@Inject
	public FormServerUpgrade007(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}


	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

        // Same workflow and file as the second update in the version 82 task. Running this task
        // applies the current content of that resource again.
        Workflow oneOnOneWf = this.workflowService.findByName(companyId, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        if (oneOnOneWf != null) {
            String wfXml = CommonUtils.getFileContent("/workflow/001_performance_review_one_on_one_discussions.xml");
            oneOnOneWf.setDescriptor(wfXml);
            this.workflowService.updateWorkflow(oneOnOneWf);
        }
        logger.error("Upgrade VERSION_94 is executed");
	}
}
