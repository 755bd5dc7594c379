// Stand-in for the host's licence details (never present here, see PluginLicenseManager).
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

import org.joda.time.DateTime;

public interface PluginLicense {

    Option<String> getError();

    boolean isEvaluation();

    Organization getOrganization();

    String getDescription();

    Option<String> getSupportEntitlementNumber();

    Option<DateTime> getMaintenanceExpiryDate();

    interface Organization {

        String getName();
    }
}
