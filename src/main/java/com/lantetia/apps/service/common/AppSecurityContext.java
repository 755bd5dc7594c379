/*
 * Binds a company and user as the security context, and sets or resets the request attributes.
 */
package com.lantetia.apps.service.common;

import com.lantetia.apps.persistence.entity.directory.User;

public interface AppSecurityContext {
    public void setSecurityContext(Long companyId, User user);
    public void setRequestAttributes();
    public void resetRequestAttributes();
}
