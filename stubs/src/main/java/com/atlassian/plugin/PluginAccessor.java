// Stand-in for the host's plug-in registry: knows the one plug-in this process runs, lantetia-upraise.
package com.atlassian.plugin;

import org.springframework.stereotype.Component;

@Component
public class PluginAccessor {

    public static final String PLUGIN_KEY = "lantetia-upraise";

    private final Plugin plugin = new Plugin(PLUGIN_KEY, new Plugin.Information(
            System.getProperty("plugin.version", "1.0.0-SNAPSHOT"), "Lantetia", null));

    /** The plug-in with this key, or null when none is installed. */
    public Plugin getPlugin(String key) {
        return PLUGIN_KEY.equals(key) ? plugin : null;
    }
}
