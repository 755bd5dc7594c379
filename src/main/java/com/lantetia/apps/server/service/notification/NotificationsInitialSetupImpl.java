package com.lantetia.apps.server.service.notification;

import com.lantetia.apps.persistence.dao.notification.NotificationsInitialSetupDao;
import com.lantetia.apps.service.notification.NotificationsInitialSetup;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This Service class contains business logic to perform initial setup of notifications
 *
 */

@Component
public class NotificationsInitialSetupImpl implements NotificationsInitialSetup {

    /**
     * All of the initial setup work is delegated to this DAO.
     */
    private final NotificationsInitialSetupDao dao;
    private static final Logger logger = LoggerFactory.getLogger(NotificationsInitialSetupImpl.class);

    @Inject
    public NotificationsInitialSetupImpl(final NotificationsInitialSetupDao dao) {
        this.dao = dao;
    }

    /**
     * initialize the default values across the notification tables.
     * 
     */
    @Override
    public void initNotifications(final Long companyId) {
    	this.dao.initNotifications(companyId);
    }
}
