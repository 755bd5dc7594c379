/*
 * Persists watch relations between a user and an entity identified by an id and an integer type,
 * as ActiveObjects rows with ENTITY_ID, TYPE and USER_ID columns. startWatching inserts a row and
 * stamps audit fields from the current authentication context, stopWatching deletes one matching
 * row, and the two find methods return matching rows converted through WatcherConverter with the
 * caller's config. Every where clause lists the columns as entity id, type, user id, and the bound
 * arguments follow that same order.
 */
package com.lantetia.apps.server.persistence.dao.watcher;

import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.dao.watcher.WatcherDao;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.converter.WatcherConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.watcher.WatcherVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WatcherDaoImpl implements WatcherDao<Watcher> {

    private Logger logger = LoggerFactory.getLogger(WatcherDaoImpl.class);

    private final ActiveObjects ao;
    /**
     * Supplies the current user's context to the audit step in startWatching.
     */
    private final AuthenticationContext authContext;

    @Inject
    public WatcherDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        // Fails fast with a NullPointerException when no ActiveObjects instance is injected; the
        // authentication context is stored without that check.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    /**
     * Start watching.
     *
     * @param companyId the company id
     * @param watcher   the watcher
     * @param config    the config
     * @return the watcher impl
     */
    @Override
    public Watcher startWatching(Long companyId, WatcherVo watcher, WatcherConverterConfig config) {

        // The type is unboxed with intValue and the user is reduced to its id, so the watcher must
        // carry a non-null type and user.
        WatcherEntity entity =
                ao.create(WatcherEntity.class, new DBParam("entity_id".toUpperCase(), watcher.getEntityId()),
                        new DBParam("type".toUpperCase(), watcher.getType().intValue()),
                        new DBParam("user_id".toUpperCase(), watcher.getUser().getId()));
        // Audit fields are filled from authContext after the row is created and before the entity
        // is converted for the caller.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return WatcherConverter.toWatcherImpl(entity, config);
    }

    /**
     * Stop watching.
     *
     * @param companyId the company id
     * @param watcher   the watcher
     */
    @Override
    public void stopWatching(Long companyId, WatcherVo watcher) {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("entity_id".toUpperCase())
                .append(" = ? AND ")
                .append("type".toUpperCase())
                .append(" = ? AND ")
                .append("user_id".toUpperCase())
                .append(" = ?");
        WatcherEntity[] entity =
                ao.find(WatcherEntity.class, Query.select().where(whereClause.toString(), watcher.getEntityId(), watcher.getType(), watcher.getUser().getId()));
        // Only the first match is deleted, so if the same user watches the same entity twice, one
        // call removes just one row; with no match the call does nothing.
        if (entity.length > 0) {
            ao.delete(new RawEntity[]{entity[0]});
        }
    }

    /**
     * Find by id and type.
     *
     * @param companyId the company id
     * @param entityId  the id
     * @param type      the type
     * @param config    the config
     * @return the list
     */
    @Override
    public List<Watcher> findByEntityIdAndType(Long companyId, Long entityId, Integer type, WatcherConverterConfig config) {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("entity_id".toUpperCase()).append(" = ? AND ").append("type".toUpperCase()).append(" = ?");
        // Returns every watcher of the entity with this type, whatever the user, in the order the
        // find returns them.
        WatcherEntity[] entity = ao.find(WatcherEntity.class, Query.select().where(whereClause.toString(), entityId, type));
        return WatcherConverter.toWatcherImplCollection(entity, config);
    }

    /**
     * Find watcher.
     *
     * @param companyId the company id
     * @param entityId  the id
     * @param type      the type
     * @param userId    the user id
     * @param config    the config
     * @return the list
     */
    @Override
    public List<Watcher> findWatcher(Long companyId, Long entityId, Integer type, Long userId, WatcherConverterConfig config) {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("entity_id".toUpperCase())
                .append(" = ? AND ")
                .append("type".toUpperCase())
                .append(" = ? AND ")
                .append("user_id".toUpperCase())
                .append(" = ?");
        // Adds USER_ID to the filter, so the list holds only the given user's rows for that
        // entity: normally zero or one, but duplicate rows would all be returned.
        WatcherEntity[] entity = ao.find(WatcherEntity.class, Query.select().where(whereClause.toString(), entityId, type, userId));
        return WatcherConverter.toWatcherImplCollection(entity, config);
    }
}
