// Stand-in for the host's issue properties: JSON values under keys per issue, in memory; needs an existing issue the user may see.
package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.entity.property.EntityPropertyService.DeletePropertyValidationResult;
import com.atlassian.jira.entity.property.EntityPropertyService.EntityPropertyInput;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.entity.property.EntityPropertyService.SetPropertyValidationResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import io.atlassian.fugue.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class IssuePropertyService {
	private final IssueService issueService;
	/** Issue id -> property key -> property. */
	private final Map<Long, Map<String, EntityPropertyInput>> properties = new ConcurrentHashMap<>();

	public IssuePropertyService(IssueService issueService) {
		this.issueService = issueService;
	}

	public PropertyResult getProperty(ApplicationUser user, Long issueId, String propertyKey) {
		ErrorCollection errors = check(user, issueId);
		EntityPropertyInput property = errors.hasAnyErrors() ? null : properties.getOrDefault(issueId, Map.of()).get(propertyKey);
		return new PropertyResult(errors, Option.option(property));
	}

	public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult validation) {
		if (!validation.isValid()) {
			return new PropertyResult(errors("The property is not valid."), Option.none());
		}
		EntityPropertyInput property = validation.getEntityPropertyInput().get();
		// Only browse access is checked before storing, whereas the host also needs permission to
		// edit the issue before it sets a property.
		ErrorCollection errors = check(user, property.getEntityId());
		if (!errors.hasAnyErrors()) {
			properties.computeIfAbsent(property.getEntityId(), id -> new ConcurrentHashMap<>()).put(property.getPropertyKey(), property);
		}
		return new PropertyResult(errors, errors.hasAnyErrors() ? Option.none() : Option.some(property));
	}

	public void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validation) {
		if (validation.isValid()) {
			EntityPropertyInput property = validation.getEntityProperty().get();
			// As with setting, only browse access is checked here; the host also needs edit
			// permission on the issue before it deletes a property.
			if (!check(user, property.getEntityId()).hasAnyErrors()) {
				properties.getOrDefault(property.getEntityId(), new ConcurrentHashMap<>()).remove(property.getPropertyKey());
			}
		}
	}

	private ErrorCollection check(ApplicationUser user, Long issueId) {
		return issueService.getIssue(user, issueId).isValid() ? new SimpleErrorCollection() : errors("No issue " + issueId + " for this user.");
	}

	private static ErrorCollection errors(String message) {
		ErrorCollection errors = new SimpleErrorCollection();
		errors.addErrorMessage(message);
		return errors;
	}
}
