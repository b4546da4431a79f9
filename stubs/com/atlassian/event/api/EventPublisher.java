// Stand-in for Jira's event API: the publisher of Jira's own events, with which a plugin registers its listeners.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
