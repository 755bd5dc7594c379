/*
 * Stores activity records through ActiveObjects and hands them back as Activity objects. The
 * constructor keeps the ActiveObjects service and the authentication context; create inserts a row
 * from the value object's fields, stamps audit information from the current context, saves the
 * entity, and converts it through TransformUtils.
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
	public ActivityDaoImpl(@ComponentImport ActiveObjects ao,
			AuthenticationContext authenticationContext) {
		// checkNotNull makes construction fail with a NullPointerException when no ActiveObjects
		// service is supplied; the authentication context is stored without a check.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	@Override
	public Activity create(Long companyId, ActivityVo activityVo) {
		// Column values are passed as DBParams with upper-cased column names, so the row is
		// inserted with them in a single create call.
		ActivityEntity act = ao.create(
				ActivityEntity.class,
				new DBParam("actor_id".toUpperCase(), activityVo.getActorId() != null ? activityVo
						.getActorId() : null),
				new DBParam("entity_id".toUpperCase(), activityVo.getEntityId()),
				new DBParam("entity_type".toUpperCase(), activityVo.getEntityType()),
				new DBParam("child_entity_id".toUpperCase(), activityVo.getChildEntityId()),
				new DBParam("activity_type".toUpperCase(), activityVo.getActivityType()),
				new DBParam("info".toUpperCase(), activityVo.getInfo()));
		// Audit fields are set after the insert, so the save that follows is needed for them to
		// reach the database.
		AOUtils.setAuditInfoOnCreate(act, authContext);
		act.save();
		return TransformUtils.toActivityImpl(act);
	}

}
