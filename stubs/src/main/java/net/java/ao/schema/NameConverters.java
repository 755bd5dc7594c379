// Stand-in for ActiveObjects' NameConverters: holds the table name converter.
package net.java.ao.schema;

/**
 * Unlike ActiveObjects' NameConverters, this stub offers only the table name converter.
 */
public interface NameConverters {

    TableNameConverter getTableNameConverter();
}
