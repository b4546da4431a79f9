// Stand-in for Jira's ActiveObjects API: marks a component whose calls run in a transaction.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
}
