// Stand-in for the host's renderer lookup: one plain renderer serves every renderer type.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import org.springframework.stereotype.Component;

@Component
public class RendererManager {
	private final JiraRendererPlugin renderer = new JiraRendererPlugin();

	public JiraRendererPlugin getRendererForType(String rendererType) {
		return renderer;
	}
}
