// Stand-in for Atlassian's spring-scanner annotations: a class whose component imports are scanned.
package com.atlassian.plugin.spring.scanner.annotation.component;

public @interface Scanned {
}
