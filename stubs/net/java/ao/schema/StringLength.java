// Stand-in for Jira's ActiveObjects API: the column length of a string field.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
