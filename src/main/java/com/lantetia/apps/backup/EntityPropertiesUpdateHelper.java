package com.lantetia.apps.backup;

import com.lantetia.apps.persistence.entity.directory.User;

import java.util.List;

/**
 * Refreshes stored entity properties per company, for all settings, listed settings or one user.
 */
public interface EntityPropertiesUpdateHelper
{
    /**
     * Updates all entity properties for the given company.
     */
    void updateAllEntityPropertiesForCompany(Long companyId);

    /**
     * Updates the given setting IDs for the given company.
     */
    void updateSettingsForCompany(Long companyId, List<Integer> settingIds);

    /**
     * Updates given user for the given company.
     */
    void updateUserEntProps(Long companyId, User user, List<Integer> settingIds);
}
