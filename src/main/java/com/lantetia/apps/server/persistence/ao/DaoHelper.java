/*
 * Static helpers that reach the Active Objects EntityManager behind an ActiveObjects handle and
 * use it to quote identifiers and derive table names. The EntityManager comes from any
 * SettingEntity row. If there is none yet, one is created, so the first call can write to the
 * database. Every helper falls back to a plain value when no manager can be obtained: the unquoted
 * name, null or an empty prefix.
 */
package com.lantetia.apps.server.persistence.ao;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.settings.SettingEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoHelper {

    // ******************************************************************************************************************
    // * STATIC FIELDS
    // ******************************************************************************************************************
    private static final Logger logger = LoggerFactory.getLogger(DaoHelper.class);



    // ******************************************************************************************************************
    // * CONSTRUCTION
    // ******************************************************************************************************************
    private DaoHelper() { }



    // ******************************************************************************************************************
    // * PUBLIC METHODS
    // ******************************************************************************************************************
    public static String quote(String columnName, ActiveObjects ao) {
        // Falls back to the unquoted column name when no EntityManager is available or quoting
        // throws.
        String result = columnName;
        try {
            EntityManager entityManager = getEntityManager(ao);
            if(entityManager != null) {
                result = entityManager.getProvider().quote(columnName);
            }
        }catch (Exception ex) {
            // ignore
        }
        return result;
    }

    @Transactional
    public static EntityManager getEntityManager(ActiveObjects ao) {
        // Returns null when the lookup, the create or the manager access fails; errors from the
        // outer block are logged, not thrown.
        EntityManager entityManager = null;
        try {
            // first try to read an existing setting
            SettingEntity [] lst = ao.find(SettingEntity.class);

            // Any existing row will do; only the first one's EntityManager is used.
            if(lst.length > 0) {
                try {
                    entityManager = lst[0].getEntityManager();
                } catch(Exception ex) {
                    //ignore it
                }
            } else {
                // With no settings rows, one PLUGIN_KEY row is inserted only so there is an entity
                // to take the EntityManager from; that row stays in the table.
                String key = "PLUGIN_KEY";
                String value = "lantetia-upraise";

                SettingEntity created = ao.create(SettingEntity.class, new DBParam("KEY", key), new DBParam("VALUE", value));
                if(created != null) {
                    entityManager = created.getEntityManager();
                }

            }
        } catch(Exception ex) {
            logger.error("Exception in getEntityManager", ex);
        }
        return entityManager;
    }

    public static String getTableName(ActiveObjects ao, Class c) {
        EntityManager em = getEntityManager(ao);
        // Null when no EntityManager could be obtained.
        return em != null ? em.getNameConverters().getTableNameConverter().getName(c) : null;
    }

    public static String getAOTableNamePrefix(ActiveObjects ao) {
        EntityManager em = getEntityManager(ao);
        // Everything before the upper-cased "UP_USERS" in the converted user table name is the
        // prefix. For example, "AO_ABC123_UP_USERS" finds it at index 10 and yields "AO_ABC123_".
        // The search is case-sensitive, so a lower-case name, or no EntityManager, yields "".
        String userTableName = em != null ? em.getNameConverters().getTableNameConverter().getName(UserEntity.class) : "";
        int index = userTableName.indexOf("up_users".toUpperCase());
        return index >= 0 ? userTableName.substring(0, index) : "";
    }

    public static String getUpRaiseTableNamePrefix(ActiveObjects ao) {
        // For example, "AO_ABC123_" becomes "AO_ABC123_UP_"; with no prefix found the result is
        // just "UP_".
        String prefix = getAOTableNamePrefix(ao);
        prefix += "UP_";
        return prefix;
    }

}
