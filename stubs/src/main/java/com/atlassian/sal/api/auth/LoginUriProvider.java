// Stand-in for SAL's LoginUriProvider: where to send a user who is not signed in (implemented by HostLoginUriProvider).
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    URI getLoginUri(URI returnUri);
}
