/*
 * Stores and reads dashboard gadgets through Active Objects, mapping each GadgetEntity row to a
 * GadgetVo that is returned as a Gadget. add and update both stamp audit data through AOUtils with
 * the injected AuthenticationContext, then convert the entity back. The read methods either fetch
 * one gadget by id or filter by dashboard id, ordered by sequence. getMaxSequence and countGadgets
 * let callers work out where a new gadget belongs on a dashboard.
 */
package com.lantetia.apps.server.persistence.dao.gadget;

import com.lantetia.apps.persistence.dao.gadget.GadgetDao;
import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.gadget.GadgetEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.gadget.GadgetVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This DAO provides CRUD operations on the {@link GadgetEntity} type.
 */
@Component
public class GadgetDaoImpl implements GadgetDao<Gadget> {

    /** Active Objects instance. */
    private final ActiveObjects ao;

    /** For determining the user and operation time. */
    private final AuthenticationContext authenticationContext;

    /**
     * Sole constructor for injecting dependencies.
     *
     * @param ao
     *            An AO instance
     * @param authenticationContext
     *            So we can determine the user and operation time
     */
    @Inject
    private GadgetDaoImpl(ActiveObjects ao, AuthenticationContext authenticationContext) {
        this.ao = ao;
        this.authenticationContext = authenticationContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Gadget add(Long companyId, GadgetVo gadgetVo) {
        // Column names are written in lower case and upper-cased before use, the same form every
        // query in this class uses. The id is not passed here; it comes from the created entity.
        GadgetEntity entity = ao.create(GadgetEntity.class,
                new DBParam("gadget_key".toUpperCase(), gadgetVo.getGadgetKey()),
                new DBParam("dashboard_id".toUpperCase(), gadgetVo.getDashboardId()),
                new DBParam("sequence".toUpperCase(), gadgetVo.getSequence()),
                new DBParam("configuration".toUpperCase(), gadgetVo.getConfiguration()));
        // Audit information is stamped on the new entity before it is converted; the returned
        // value object carries no audit fields.
        AOUtils.setAuditInfoOnCreate(entity, authenticationContext);
        return toGadgetVo(entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Gadget> findById(Long companyId, Long id) {
        // A missing id gives a null entity, which toGadgetVo passes through as null and ofNullable
        // turns into an empty Optional.
        GadgetEntity entity = ao.get(GadgetEntity.class, id);
        Gadget gadget = toGadgetVo(entity);
        return Optional.ofNullable(gadget);
    }

    /**
     * Converts an {@link GadgetEntity} instance to a {@link GadgetVo} instance.
     *
     * @param entity
     *            AO Entity
     * @return Gadget value object
     */
    private Gadget toGadgetVo(GadgetEntity entity) {
        // Null in, null out, so findById and update can report a missing row without a separate
        // check.
        if (entity != null) {
            // The second constructor argument is always null; the other values map field by field
            // in the order id, dashboard id, gadget key, configuration, sequence.
            return new GadgetVo(entity.getId(), null, entity.getDashboardId(), entity.getGadgetKey(),
                    entity.getConfiguration(), entity.getSequence());
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Gadget update(Long companyId, GadgetVo gadgetVo) {
        // Partial update: an unknown id returns null without changing anything, and each field
        // below is overwritten only when the incoming value is present.
        GadgetEntity entity = ao.get(GadgetEntity.class, gadgetVo.getId());
        if (entity == null) {
            return null;
        }
        // Blank strings count as absent for configuration and gadget key, so these two cannot be
        // set to empty here; for example, a configuration of "  " leaves the stored value
        // unchanged.
        if (StringUtils.isNotBlank(gadgetVo.getConfiguration())) {
            entity.setConfiguration(gadgetVo.getConfiguration());
        }
        if (StringUtils.isNotBlank(gadgetVo.getGadgetKey())) {
            entity.setGadgetKey(gadgetVo.getGadgetKey());
        }
        // Dashboard id and sequence are only checked for null, so zero is accepted as a new value.
        if (gadgetVo.getDashboardId() != null) {
            entity.setDashboardId(gadgetVo.getDashboardId());
        }
        if (gadgetVo.getSequence() != null) {
            entity.setSequence(gadgetVo.getSequence());
        }
        AOUtils.setAuditInfoOnModify(entity, authenticationContext);
        return toGadgetVo(entity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxSequence(Long companyId, Long dashboardId) {
        // Finds the gadget with the highest sequence on the dashboard by sorting descending and
        // keeping one row. For sequences 1, 3 and 2 this returns 3, and an empty dashboard returns
        // 0.
        StringBuilder qStr = new StringBuilder();
        qStr.append("dashboard_id".toUpperCase()).append(" = ? ");
        final Query query = Query.select().from(GadgetEntity.class);
        query.where(qStr.toString(), dashboardId);
        query.order(new StringBuilder("sequence".toUpperCase()).append(" DESC").toString());

        // Only the highest sequence is needed
        query.offset(0).limit(1);
        final GadgetEntity[] entities = ao.find(GadgetEntity.class, query);
        if (entities != null && entities.length > 0) {
            return entities[0].getSequence();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(Long companyId, Long id) {
        GadgetEntity entity = ao.get(GadgetEntity.class, id);
        if (entity != null) {
            ao.delete(entity);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Gadget> getGadgets(Long companyId, Long dashboardId) {
        // Returns one dashboard's gadgets in ascending sequence order; the list is empty, not
        // null, when nothing matches.
        StringBuilder qStr = new StringBuilder();
        qStr.append("dashboard_id".toUpperCase()).append(" = ? ");
        final Query query = Query.select().from(GadgetEntity.class);
        query.where(qStr.toString(), dashboardId);
        query.order(new StringBuilder("sequence".toUpperCase()).append(" ASC").toString());

        final GadgetEntity[] entities = ao.find(GadgetEntity.class, query);
        List<Gadget> gadgets = new ArrayList<>();
        if (entities != null && entities.length > 0) {
            for (GadgetEntity entity : entities) {
                gadgets.add(toGadgetVo(entity));
            }
        }
        return gadgets;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int countGadgets(Long companyId, Long dashboardId) {
        // Uses the same dashboard filter as getGadgets, so for the same data it equals the size of
        // that list.
        StringBuilder qStr = new StringBuilder();
        qStr.append("dashboard_id".toUpperCase()).append(" = ? ");
        final Query query = Query.select().from(GadgetEntity.class);
        query.where(qStr.toString(), dashboardId);
        return ao.count(GadgetEntity.class, query);
    }

}
