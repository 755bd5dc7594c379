// Stand-in for the host's text renderer: wiki text as escaped HTML with line breaks, or as plain text.
package com.atlassian.jira.issue.fields.renderer;

import org.springframework.web.util.HtmlUtils;

public class JiraRendererPlugin {
	public String render(String text, IssueRenderContext context) {
		// Unlike Jira, wiki unparsed.
		return text == null ? "" : HtmlUtils.htmlEscape(text).replace("\r\n", "\n").replace("\n", "<br/>\n");
	}

	public String renderAsText(String text, IssueRenderContext context) {
		return text == null ? "" : text;
	}
}
