// Stand-in for Jira's event API: delivers published events to the registered listeners.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
