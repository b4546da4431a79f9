// Stand-in for Jira's plugin framework API: the host is uninstalling the plugin.
package com.atlassian.plugin.event.events;

public class PluginUninstallingEvent {
}
