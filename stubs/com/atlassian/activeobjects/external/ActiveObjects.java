// Stand-in for Jira's ActiveObjects API: only the members the plugin calls.
package com.atlassian.activeobjects.external;

import net.java.ao.Entity;

public interface ActiveObjects {
    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type);

    void delete(Entity... entities);
}
