/*
 * Subclasses the OSWorkflow basic workflow so that each instance runs for a given caller and with
 * a configuration built for one company.
 */
package com.lantetia.apps.service.workflow;

import com.opensymphony.workflow.basic.BasicWorkflow;

public class UpraiseWorkflow extends BasicWorkflow{

	public UpraiseWorkflow(String caller, Long companyId) {
		super(caller);
		UpraiseConfiguration conf = new UpraiseConfiguration(companyId);
		this.setConfiguration(conf);
	}

}
