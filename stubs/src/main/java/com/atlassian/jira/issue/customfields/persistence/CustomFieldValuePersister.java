// Stand-in for the host's custom field value store: handed to custom field types (values stay on the field, see CustomField).
package com.atlassian.jira.issue.customfields.persistence;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldValuePersister {
}
