// Stand-in for the host's thread set-up around work off a request thread: the stand-in keeps no per-thread state to set up or clear.
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class JiraThreadLocalUtil {
	public void preCall() {
	}

	public void postCall(Logger log) {
	}
}
