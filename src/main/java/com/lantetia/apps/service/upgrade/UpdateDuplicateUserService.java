/*
 * Declares one operation that updates users for a given company.
 */
package com.lantetia.apps.service.upgrade;

public interface UpdateDuplicateUserService {
    void updateUsers(Long companyId);
}
