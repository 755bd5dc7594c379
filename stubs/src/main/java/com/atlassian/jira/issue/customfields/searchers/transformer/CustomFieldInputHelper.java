// Stand-in for the host's custom field input helper: handed to search input transformers only.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldInputHelper {
}
