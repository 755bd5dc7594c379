// Stand-in for SAL's LoginUriProvider: the host's login page under /jira, returning to the given address.
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component
public class HostLoginUriProvider implements LoginUriProvider {

    @Override
    public URI getLoginUri(URI returnUri) {
        return returnUri.resolve("/jira/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
