// Stand-in for Jira's API: a Jira user.
package com.atlassian.jira.user;

public interface ApplicationUser {
}
