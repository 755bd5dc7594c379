/*
 * Sets up notifications for an organization by passing its id straight to
 * OkrNotificationsInitialSetupDao. The method does nothing else. The id is not checked, so a null
 * id reaches the DAO as it is.
 */
package com.lantetia.apps.server.service.notification;

import com.lantetia.apps.persistence.dao.notification.OkrNotificationsInitialSetupDao;
import com.lantetia.apps.service.notification.OkrNotificationsInitialSetup;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrNotificationsInitialSetupImpl implements OkrNotificationsInitialSetup {

    private final OkrNotificationsInitialSetupDao dao;
    private static final Logger logger = LoggerFactory.getLogger(OkrNotificationsInitialSetupImpl.class);

    @Inject
    public OkrNotificationsInitialSetupImpl(OkrNotificationsInitialSetupDao dao) {
        this.dao = dao;
    }

    @Override
    public void initNotifications(Long OrganizationId) {
        dao.initNotifications(OrganizationId);
    }
}
