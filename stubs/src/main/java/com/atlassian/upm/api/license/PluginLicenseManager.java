// Stand-in for the host's licence manager: there is never a licence.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

import org.springframework.stereotype.Component;

@Component
public class PluginLicenseManager {

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
