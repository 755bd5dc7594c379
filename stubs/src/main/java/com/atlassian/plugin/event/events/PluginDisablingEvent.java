// Stand-in for the host's event that a plug-in is about to be disabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisablingEvent {

    private final Plugin plugin;

    public PluginDisablingEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
