// Stand-in for the host's field layout entry: where a field sits on a screen (handed through, never read).
package com.atlassian.jira.issue.fields.layout.field;

public class FieldLayoutItem {
}
