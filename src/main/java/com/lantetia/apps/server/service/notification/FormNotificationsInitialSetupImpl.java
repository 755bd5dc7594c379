/*
 * Sets up the initial form notification data for one company by passing the company id straight to
 * the injected DAO, which does all the work.
 */
package com.lantetia.apps.server.service.notification;

import com.lantetia.apps.persistence.dao.notification.FormNotificationsInitialSetupDao;
import com.lantetia.apps.service.notification.FormNotificationsInitialSetup;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormNotificationsInitialSetupImpl implements FormNotificationsInitialSetup {

    private final FormNotificationsInitialSetupDao dao ;

    private static final Logger logger = LoggerFactory.getLogger(FormNotificationsInitialSetupImpl.class);

    @Inject
    public FormNotificationsInitialSetupImpl(FormNotificationsInitialSetupDao dao){
        this.dao = dao ;
    }

    @Override
    public void initNotifications(Long companyId) {
        // Nothing is checked here, so a null companyId or any exception from the DAO goes straight
        // through to the caller.
        dao.initNotifications(companyId);
    }
}
