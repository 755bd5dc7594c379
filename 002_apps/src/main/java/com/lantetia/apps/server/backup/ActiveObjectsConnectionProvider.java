/*
 * Hands out JDBC connections from the database provider behind the ActiveObjects entity manager,
 * resolving the entity manager again on every call. The connection is returned without being
 * closed, so closing it is left to the caller.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;

import net.java.ao.DatabaseProvider;

import org.springframework.stereotype.Component;

@Component
public class ActiveObjectsConnectionProvider implements ConnectionProvider {

    ActiveObjects ao;

    @Inject
    public ActiveObjectsConnectionProvider(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Connection getConnection() throws SQLException {
        final DatabaseProvider provider = DaoHelper.getEntityManager(ao).getProvider();
        return provider.getConnection();
    }
}
