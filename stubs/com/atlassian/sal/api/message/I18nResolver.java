// Stand-in for Jira's SAL API: the plugin's texts by key.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
