// Stand-in for the host's template engine: handed to the date search renderer only.
package com.atlassian.jira.template;

import org.springframework.stereotype.Component;

@Component
public class VelocityTemplatingEngine {
}
