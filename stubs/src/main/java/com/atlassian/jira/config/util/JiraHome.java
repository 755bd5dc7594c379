// Stand-in for the host's home directory: system property host.home, else host-home under the temp directory.
package com.atlassian.jira.config.util;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class JiraHome {
	public String getHomePath() {
		File home = new File(System.getProperty("host.home", new File(System.getProperty("java.io.tmpdir"), "host-home").getPath()));
		home.mkdirs();
		return home.getAbsolutePath();
	}
}
