/*
 * Creates a history revision row stamped with the current time and, when known, the id of the
 * logged-in user, then returns its values as a HistoryRevisionVo.
 */
package com.lantetia.apps.server.persistence.dao.history;

import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class HistoryRevisionDaoImpl implements HistoryRevisionDao<HistoryRevision> {
	
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	
	@Inject
	public HistoryRevisionDaoImpl(ActiveObjects ao, AuthenticationContext authContext) {
		this.ao = ao;
		this.authContext = authContext;
	}
	
	@Override
	public HistoryRevision create(Long companyId) {
		HistoryRevisionEntity hr = ao.create(HistoryRevisionEntity.class);
		// getTimeInMillis is the epoch millisecond count whatever the calendar's time zone, so the
		// UTC calendar only makes the zone explicit.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		Timestamp current = new java.sql.Timestamp(cal.getTimeInMillis());
		hr.setCreated(current);
		// With no user, or a user without an id, createdBy stays unset and the revision is still
		// created.
		if ( authContext.getUser() != null && authContext.getUser().getId() != null ) {
			hr.setCreatedBy( authContext.getUser().getId() );
		}
		// save writes the setter values; the VO is built afterwards from the entity, so it carries
		// the generated id.
		hr.save();
		return new HistoryRevisionVo( hr.getId(), hr.getCreated(), hr.getCreatedBy() );
	}

}
