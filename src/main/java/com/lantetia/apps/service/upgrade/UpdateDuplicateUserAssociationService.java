/*
 * Declares one company-scoped update taking a generic entity id and user ids.
 */
package com.lantetia.apps.service.upgrade;

import java.util.List;

public interface UpdateDuplicateUserAssociationService<T> {
    void updateDuplicateUserAssociation(Long companyId, T entityId, List<Long> userIds);
}
