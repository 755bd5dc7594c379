// Stand-in for the host's event that a plug-in is about to be uninstalled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUninstallingEvent {

    private final Plugin plugin;

    public PluginUninstallingEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
