// Stand-in for Jira's plugin framework API: the host is uninstalling a plugin.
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
