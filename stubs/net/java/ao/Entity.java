// Stand-in for Jira's ActiveObjects API: an entity with an integer id.
package net.java.ao;

/**
 * Unlike ActiveObjects' Entity, this stub does not extend RawEntity.
 */
public interface Entity {
    int getID();

    void save();
}
