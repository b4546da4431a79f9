// Stand-in for Jira's plugin framework API: the plugin events' manager, which the plugin is handed and doesn't call.
package com.atlassian.plugin.event;

public interface PluginEventManager {
}
