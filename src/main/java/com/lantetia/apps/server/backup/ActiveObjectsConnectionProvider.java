/*
 * Supplies JDBC connections taken from the database provider behind the Active Objects entity
 * manager.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;

import org.springframework.stereotype.Component;

@Component
/**
 * Class that provides the connection to the database.
 */
public class ActiveObjectsConnectionProvider implements ConnectionProvider {
    ActiveObjects ao;

    @Inject
    public ActiveObjectsConnectionProvider(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The entity manager is looked up again on each call rather than kept from construction.
        EntityManager entityManager = DaoHelper.getEntityManager(ao);
        DatabaseProvider databaseProvider = entityManager.getProvider();
        return databaseProvider.getConnection();
    }
}
