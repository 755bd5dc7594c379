/*
 * Stores the gadgets placed on dashboards with ActiveObjects and hands them back as GadgetVo
 * objects. add inserts a row and then records creation audit data through AOUtils. update changes
 * only the fields the caller supplied and then records modification audit data. getMaxSequence,
 * getGadgets and countGadgets all filter on the same DASHBOARD_ID condition, and they differ in
 * ordering, row limit and whether rows are loaded or only counted.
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

@Component
public class GadgetDaoImpl implements GadgetDao<Gadget> {

	private final ActiveObjects ao;
	/**
	 * Supplies the current user for the audit fields written on create and on modify.
	 */
	private final AuthenticationContext authenticationContext;
	
	@Inject
	private GadgetDaoImpl(ActiveObjects ao, AuthenticationContext authenticationContext) {
		this.ao = ao;
		this.authenticationContext = authenticationContext;
	}
	
	@Override
	public Gadget add(Long companyId, GadgetVo gadgetVo) {
		GadgetEntity entity = ao.create(GadgetEntity.class,
				new DBParam("GADGET_KEY", gadgetVo.getGadgetKey()),
				new DBParam("DASHBOARD_ID", gadgetVo.getDashboardId()),
				new DBParam("SEQUENCE", gadgetVo.getSequence()),
				new DBParam("CONFIGURATION", gadgetVo.getConfiguration()));
		// Audit data is set after the insert because it is applied to the created entity.
		AOUtils.setAuditInfoOnCreate(entity, authenticationContext);
		return toGadgetVo(entity);
	}

	@Override
	public Optional<Gadget> findById(Long companyId, Long id) {
		GadgetEntity entity = ao.get(GadgetEntity.class, id);
		// When no row has this id, the null entity stays null through toGadgetVo and the method
		// returns an empty Optional.
		Gadget gadget = toGadgetVo(entity);
		return Optional.ofNullable(gadget);
	}
	
	private Gadget toGadgetVo(GadgetEntity entity) {
		if (entity != null) {
			// The second constructor argument is left null; the other values are copied straight
			// from the entity.
			return new GadgetVo(entity.getId(), null, entity.getDashboardId(), entity.getGadgetKey(), entity.getConfiguration(), entity.getSequence());
		}
		return null;
	}

	@Override
	public Gadget update(Long companyId, GadgetVo gadgetVo) {
		GadgetEntity entity = ao.get(GadgetEntity.class, gadgetVo.getId());
		// A missing gadget yields null rather than an exception.
		if (entity == null) {
			return null;
		}
		// Blank strings and null numbers count as "not given", so a partial GadgetVo keeps the
		// stored values; a VO carrying only sequence 3, for example, changes the sequence and
		// nothing else.
		if (StringUtils.isNotBlank(gadgetVo.getConfiguration())) {
			entity.setConfiguration(gadgetVo.getConfiguration());
		}
		if (StringUtils.isNotBlank(gadgetVo.getGadgetKey())) {
			entity.setGadgetKey(gadgetVo.getGadgetKey());
		}
		if (gadgetVo.getDashboardId() != null) {
			entity.setDashboardId(gadgetVo.getDashboardId());
		}
		if (gadgetVo.getSequence() != null) {
			entity.setSequence(gadgetVo.getSequence());
		}
		AOUtils.setAuditInfoOnModify(entity, authenticationContext);
		return toGadgetVo(entity);
	}

	@Override
	public int getMaxSequence(Long companyId, Long dashboardId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append( "DASHBOARD_ID" ).append( " = ? ");
		Query query = Query.select().from(GadgetEntity.class);
		query.where(qStr.toString(), dashboardId );
		// Descending order puts the highest SEQUENCE first, so the single row read is the maximum;
		// for stored sequences 1, 2 and 5 the method returns 5.
		query.order(new StringBuilder( "SEQUENCE" ).append( " DESC" ).toString() );
		
		query.offset(0).limit(1);	// Only need top record
		GadgetEntity[] entities = ao.find(GadgetEntity.class, query);
		if ( entities != null && entities.length > 0 ) {
			return entities[0].getSequence();
		} else {
			// A dashboard with no gadgets reports 0.
			return 0;
		}
	}

	@Override
	public void delete(Long companyId, Long id) {
		GadgetEntity entity = ao.get(GadgetEntity.class, id);
		// Deleting an id that does not exist does nothing.
		if (entity != null) {
			ao.delete(entity);
		}
	}

	@Override
	public List<Gadget> getGadgets(Long companyId, Long dashboardId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append( "DASHBOARD_ID" ).append( " = ? ");
		Query query = Query.select().from(GadgetEntity.class);
		query.where(qStr.toString(), dashboardId );
		// Ascending sequence returns gadgets in their dashboard order; when none match, an empty
		// list comes back, not null.
		query.order(new StringBuilder( "SEQUENCE" ).append( " ASC" ).toString() );
		
		GadgetEntity[] entities = ao.find(GadgetEntity.class, query);
		List<Gadget> gadgets = new ArrayList<>();
		if ( entities != null && entities.length > 0) {
			for (GadgetEntity entity : entities) {
				gadgets.add(toGadgetVo(entity));
			}
		}
		return gadgets;
	}

	@Override
	public int countGadgets(Long companyId, Long dashboardId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append( "DASHBOARD_ID" ).append( " = ? ");
		Query query = Query.select().from(GadgetEntity.class);
		query.where(qStr.toString(), dashboardId );
		// The count is done in the database without loading any entities.
		return ao.count(GadgetEntity.class, query);
	}
}
