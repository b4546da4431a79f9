// Stand-in for Jira's API: static access to Jira's components, set up by the stand-in Jira (jira.JiraStandIn).
package com.atlassian.jira.component;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class ComponentAccessor {
    private static JiraAuthenticationContext authenticationContext;
    private static GlobalPermissionManager globalPermissionManager;

    public static void initialise(JiraAuthenticationContext authenticationContext, GlobalPermissionManager globalPermissionManager) {
        ComponentAccessor.authenticationContext = authenticationContext;
        ComponentAccessor.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Before initialise this returns null, where Jira's ComponentAccessor throws an
     * IllegalStateException.
     */
    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return authenticationContext;
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return globalPermissionManager;
    }
}
