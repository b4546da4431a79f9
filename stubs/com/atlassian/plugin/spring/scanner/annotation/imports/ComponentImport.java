// Stand-in for Atlassian's spring-scanner annotations: a component the host hands in.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
