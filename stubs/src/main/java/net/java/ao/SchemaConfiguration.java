// Stand-in for ActiveObjects' SchemaConfiguration: says which tables belong to the managed schema.
package net.java.ao;

public interface SchemaConfiguration {

    boolean shouldManageTable(String tableName, boolean caseSensitive);
}
