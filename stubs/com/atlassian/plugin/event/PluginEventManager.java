// Stand-in for Jira's plugin framework API: delivers the plugin events that the host broadcasts to the
// registered listeners' @PluginEventListener methods.
package com.atlassian.plugin.event;

public interface PluginEventManager {
    void broadcast(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
