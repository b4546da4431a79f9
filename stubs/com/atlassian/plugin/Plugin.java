// Stand-in for Jira's plugin framework API: an installed plugin, known by its key.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
