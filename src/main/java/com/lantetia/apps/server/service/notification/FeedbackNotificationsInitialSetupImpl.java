/*
 * Implements the feedback-notification initial setup by passing the company id straight to the
 * injected DAO. The DAO is the only state, so the outcome rests wholly on that DAO.
 */
package com.lantetia.apps.server.service.notification;

import com.lantetia.apps.persistence.dao.notification.FeedbackNotificationsInitialSetupDao;
import com.lantetia.apps.service.notification.FeedbackNotificationsInitialSetup;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackNotificationsInitialSetupImpl implements FeedbackNotificationsInitialSetup{
	private final FeedbackNotificationsInitialSetupDao dao;
	private static final Logger logger = LoggerFactory.getLogger(FeedbackNotificationsInitialSetupImpl.class);
	
	@Inject
	public FeedbackNotificationsInitialSetupImpl(FeedbackNotificationsInitialSetupDao dao) {
		this.dao = dao;
	}
	@Override
	public void initNotifications(Long companyId) {
		// There is no null check, logging or catching here, so a null companyId or a DAO exception
		// reaches the caller unchanged.
		this.dao.initNotifications(companyId);
		
	}

}
