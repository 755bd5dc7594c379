package com.lantetia.apps.server.persistence.dao;

import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

/**
 * The <tt>BaseDaoImpl</tt> is
 * Standard base data access objects
 *
 */
@Component
public class BaseDaoImpl {

    /**
     * Check exists entity by name same, ignore case.
     *
     * @param ao           the ActiveObjects instance
     * @param nameField    entity name column
     * @param deletedField delete flag column
     * @param idField      entity ID column
     * @param entityClass  entity class
     * @param id           the ID of queried entity
     * @param name         the queried entity name
     * @return true if another non-deleted entity with the same name exists
     */
    protected boolean isExistsByName(ActiveObjects ao, String nameField, String deletedField, String idField, Class entityClass, Long id, String name) {
        // Only the name column is quoted for the database; the deleted and ID columns are passed
        // upper-cased and unquoted.
        String nameColumn = DaoHelper.quote(nameField.toUpperCase(), ao);
        StringBuffer sb = new StringBuffer();
        sb.append(deletedField.toUpperCase())
                .append("= ? AND LOWER(")
                .append(nameColumn)
                .append(") = LOWER(?) AND ")
                .append(idField.toUpperCase())
                .append(" != ? ");

        // Binds deleted=false, then the name, then the ID to exclude, in the order of the
        // placeholders; comparing with LOWER makes "Foo" match "foo".
        Query query = Query.select().where(sb.toString(), false, name, id);
        int total = ao.count(entityClass, query);
        return total > 0;
    }

}
