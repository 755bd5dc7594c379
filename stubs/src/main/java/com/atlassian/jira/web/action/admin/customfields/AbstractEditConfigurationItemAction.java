// Stand-in for the host's base of custom field configuration pages: the field configuration, request, errors and return URL of one submit.
package com.atlassian.jira.web.action.admin.customfields;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractEditConfigurationItemAction implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String INPUT = "input";
	public static final String ERROR = "error";

	protected final transient ManagedConfigurationItemService managedConfigurationItemService;
	private transient FieldConfig fieldConfig;
	private transient HttpServletRequest httpRequest;
	private final List<String> errorMessages = new ArrayList<>();
	private String returnUrl;

	protected AbstractEditConfigurationItemAction(ManagedConfigurationItemService managedConfigurationItemService) {
		this.managedConfigurationItemService = managedConfigurationItemService;
	}

	/** Runs one submit: validation, then the action unless there are errors; gives the result name. */
	public String execute() throws Exception {
		doValidation();
		return errorMessages.isEmpty() ? doExecute() : ERROR;
	}

	protected abstract void doValidation();

	protected abstract String doExecute() throws Exception;

	public FieldConfig getFieldConfig() {
		return fieldConfig;
	}

	public void setFieldConfig(FieldConfig fieldConfig) {
		this.fieldConfig = fieldConfig;
	}

	public CustomField getCustomField() {
		return fieldConfig == null ? null : fieldConfig.getCustomField();
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	/** The result that sends the browser to the return URL (else to the given URL). */
	public String getRedirect(String defaultUrl) {
		return "redirect:" + (returnUrl != null ? returnUrl : defaultUrl);
	}
}
