// Stand-in for ActiveObjects' RawEntity: the base of every entity interface; proxies come from EntityManager.
package net.java.ao;

/**
 * Unlike ActiveObjects' RawEntity, this stub has no getEntityType() method.
 */
public interface RawEntity<K> {

    EntityManager getEntityManager();

    /** Writes the values set since the last load or save. */
    void save();
}
