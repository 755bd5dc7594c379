/*
 * Stores new activity records through ActiveObjects. create maps the fields of an ActivityVo onto
 * a freshly inserted ActivityEntity row, stamps audit data from the authentication context, saves
 * the entity and returns the converted Activity.
 */
package com.lantetia.apps.server.persistence.dao.activity;

import com.lantetia.apps.persistence.dao.activity.ActivityDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class ActivityDaoImpl implements ActivityDao<Activity> {
	
	private final ActiveObjects ao;
	
	private final AuthenticationContext authContext;
	
	@Inject
	public ActivityDaoImpl(@ComponentImport final ActiveObjects ao,
			final AuthenticationContext authenticationContext) {
		// Only ActiveObjects is null-checked, so a missing one fails at construction with a
		// NullPointerException; the authentication context is kept as given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}
	
	@Override
	public Activity create(final Long companyId, final ActivityVo activityVo) {
		// The row is inserted here with each column named in upper case, for example entity_type
		// becomes ENTITY_TYPE; companyId plays no part in the insert.
		ActivityEntity act = ao.create(ActivityEntity.class, new DBParam("actor_id".toUpperCase(), 
				activityVo.getActorId() != null ? activityVo.getActorId() : null),
				new DBParam("entity_id".toUpperCase(), activityVo.getEntityId()),
				new DBParam("entity_type".toUpperCase(), activityVo.getEntityType()),
				new DBParam("child_entity_id".toUpperCase(), activityVo.getChildEntityId()),
				new DBParam("activity_type".toUpperCase(), activityVo.getActivityType()),
				new DBParam("info".toUpperCase(), activityVo.getInfo()));
		AOUtils.setAuditInfoOnCreate(act, authContext);
		// Writes field changes made on the entity after the insert, including any from the audit
		// step, to the database.
		act.save();
		
		return TransformUtils.toActivityImpl(act);
	}
	
}
