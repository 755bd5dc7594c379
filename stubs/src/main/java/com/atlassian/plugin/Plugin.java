// Stand-in for the host's installed plug-in: its key and descriptor information.
package com.atlassian.plugin;

public class Plugin {

    private final String key;
    private final Information information;

    public Plugin(String key, Information information) {
        this.key = key;
        this.information = information;
    }

    public String getKey() {
        return key;
    }

    public Information getPluginInformation() {
        return information;
    }

    public record Information(String version, String vendorName, String vendorUrl) {

        public String getVersion() {
            return version;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getVendorUrl() {
            return vendorUrl;
        }
    }
}
