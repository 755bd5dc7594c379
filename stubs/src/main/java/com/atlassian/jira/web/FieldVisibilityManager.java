// Stand-in for the host's field visibility: handed to indexers and search renderers only.
package com.atlassian.jira.web;

import org.springframework.stereotype.Component;

@Component
public class FieldVisibilityManager {
}
