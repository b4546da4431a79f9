// Stand-in for Jira's API: Jira's home folder.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    String getHomePath();

    File getExportDirectory();
}
