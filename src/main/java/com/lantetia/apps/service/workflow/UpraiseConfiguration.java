package com.lantetia.apps.service.workflow;

import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.util.BeanCreator;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The workflow engine's configuration for one company: the workflow definitions are the XML
 * descriptors kept with the workflows, and the entries and steps live in the plug-in's tables
 * through the {@link WorkflowStore} bean.
 */
public class UpraiseConfiguration implements Configuration {

	private final Long companyId;
	/**
	 * Filled on first request and never cleared, so a descriptor changed later is not seen by this
	 * instance.
	 */
	private final Map<String, WorkflowDescriptor> descriptors = new HashMap<>();

	public UpraiseConfiguration(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public boolean isInitialized() {
		// Always initialized, since load reads nothing up front.
		return true;
	}

	@Override
	public String getPersistence() {
		return WorkflowStore.class.getName();
	}

	@Override
	public Map getPersistenceArgs() {
		return Collections.emptyMap();
	}

	@Override
	public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
		WorkflowDescriptor descriptor = descriptors.get(name);
		if (descriptor == null) {
			Workflow workflow = BeanCreator.getBean(WorkflowService.class).findByName(companyId, name);
			// A blank descriptor counts as an unknown workflow.
			if (workflow == null || StringUtils.isBlank(workflow.getDescriptor())) {
				throw new FactoryException("Unknown workflow name \"" + name + "\"");
			}
			// Descriptors written for OSWorkflow 2.8 (FormUpgrade002) are read with the 2.7 DTD the
			// engine ships, which knows no validator names.
			String xml = workflow.getDescriptor().replace("DTD OSWorkflow 2.8", "DTD OSWorkflow 2.7")
					.replace("workflow_2_8.dtd", "workflow_2_7.dtd").replaceAll("<validator name=\"[^\"]*\"", "<validator");
			try {
				descriptor = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new FactoryException("Invalid descriptor of workflow \"" + name + "\"", e);
			}
			// Only parsed descriptors are cached; a name that failed is looked up again on the
			// next call.
			descriptors.put(name, descriptor);
		}
		return descriptor;
	}

	@Override
	public String[] getWorkflowNames() throws FactoryException {
		List<Workflow> workflows = BeanCreator.getBean(WorkflowService.class).findAll(companyId);
		// A null list gives no names rather than an error.
		return workflows == null ? new String[0] : workflows.stream().map(Workflow::getName).toArray(String[]::new);
	}

	@Override
	public WorkflowStore getWorkflowStore() throws StoreException {
		// The store bean is looked up on every call.
		return BeanCreator.getBean(WorkflowStore.class);
	}

	@Override
	public void load(URL url) throws FactoryException {
		// Nothing to load: the descriptors are read from the workflows when first asked for.
	}

	@Override
	public boolean removeWorkflow(String workflow) throws FactoryException {
		// Removing and saving are not supported: both always return false and change nothing.
		return false;
	}

	@Override
	public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) throws FactoryException {
		return false;
	}
}
