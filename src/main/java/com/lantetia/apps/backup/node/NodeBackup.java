package com.lantetia.apps.backup.node;

/**
 * The node and attribute names of the backup document:
 * <pre>
 * &lt;backup&gt;
 *   &lt;table name=".."&gt;&lt;column name=".." sqlType=".." primaryKey=".." autoIncrement=".." precision=".." scale=".."/&gt;
 *     &lt;foreignKey fromTable=".." fromField=".." toTable=".." toField=".."/&gt;&lt;/table&gt;
 *   &lt;data tableName=".."&gt;&lt;column name=".."/&gt;..&lt;row&gt;&lt;value&gt;..&lt;/value&gt;&lt;value null="true"/&gt;..&lt;/row&gt;&lt;/data&gt;
 * &lt;/backup&gt;
 * </pre>
 */
public final class NodeBackup {

    private NodeBackup() {
    }

    /**
     * Only the root has a helper; the other node classes hold names only.
     */
    public static final class RootNode {
        public static final String NAME = "backup";

        private RootNode() {
        }

        /**
         * Writes the root element and returns the creator for everything beneath it.
         */
        public static NodeCreator add(NodeStreamWriter streamWriter) {
            return streamWriter.addRootNode(NAME);
        }
    }

    public static final class TableDefinitionNode {
        public static final String NAME = "table";
        public static final String COLUMN = "column";
        public static final String FOREIGN_KEY = "foreignKey";

        private TableDefinitionNode() {
        }
    }

    public static final class TableDataNode {
        public static final String NAME = "data";
        public static final String TABLE_NAME = "tableName";
        public static final String COLUMN = "column";
        public static final String ROW = "row";
        public static final String VALUE = "value";
        /**
         * Attribute written on a value node that holds SQL NULL, as in value null="true", so a
         * null can be told apart from an empty value.
         */
        public static final String NULL = "null";

        private TableDataNode() {
        }
    }
}
