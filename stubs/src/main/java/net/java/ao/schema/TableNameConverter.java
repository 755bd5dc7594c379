// Stand-in for ActiveObjects' TableNameConverter: gives the full table name of an entity type.
package net.java.ao.schema;

import net.java.ao.RawEntity;

public interface TableNameConverter {

    String getName(Class<? extends RawEntity<?>> entityClass);
}
