package com.lantetia.apps.rest.v1.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** custom fields and browsable projects of the Jira host, as the app's pickers read them. */
class JiraIssueResourceTest {
	@Test
	void customFieldsAndPermittedProjectsComeFromJira() {
		RunningHost.get();
		String name = "Story points " + UUID.randomUUID().toString().substring(0, 8);
		CustomField field = RunningHost.bean(CustomFieldManager.class).createCustomField(name, new CustomFieldType() {
			@Override
			public String getName() {
				return "Number Field";
			}

			@Override
			public Object getValueFromIssue(CustomField customField, Issue issue) {
				return null;
			}
		});
		Project project = RunningHost.bean(ProjectManager.class).createProject("P" + UUID.randomUUID().toString().substring(0, 5), "Picker project", null);

		RunningHost.Reply one = call("admin", "GET", "/jira/issue/" + field.getIdAsLong() + "/customfield", null);
		assertEquals(200, one.status, one.body);
		assertEquals(name, one.json().path("name").asText());
		RunningHost.Reply picker = call("admin", "GET", "/jira/issue/customfield/picker?query=" + name.substring(13).toUpperCase(), null);
		assertEquals(1, picker.json().size(), picker.body);
		RunningHost.Reply projects = call("admin", "GET", "/jira/issue/permitted-project", null);
		assertTrue(projects.body.contains(String.valueOf(project.getId())), projects.body);
	}
}
