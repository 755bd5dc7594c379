/*
 * Gathers the app's version, vendor and license details into a PluginVo for display. The license
 * and plugin descriptor are looked up once in the constructor and kept in fields, so every later
 * call reads that snapshot. When no license exists, text fields fall back to a localized "not
 * applicable" string, and the description falls back to an empty string. An exception while
 * filling the value object is logged, and the partly filled object is still returned.
 */
package com.lantetia.apps.server.service.plugin;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.plugin.PluginService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.plugin.PluginVo;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.sql.Timestamp;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service class to fetch the latest plugin version and plugin licence information
 *
 */

@Component
public class PluginServiceImpl implements PluginService {

    /**
     * Stays null when no license is defined at construction time, and each license-based field
     * below checks it before use.
     */
    private PluginLicense pluginLicense;

	private Plugin pluginInfo;
	
    private final I18n i18n;
    
    private static final String NOT_APPLICABLE = "com.lantetia.apps.core.common.na";
	
	private static Logger logger  = LoggerFactory.getLogger(PluginServiceImpl.class);

    @Inject
    public PluginServiceImpl(@ComponentImport PluginLicenseManager pluginLicenseManager, final I18n i18n, final CommonUtils commonUtils) {
        if (pluginLicenseManager.getLicense().isDefined())
            pluginLicense = (PluginLicense) pluginLicenseManager.getLicense().get();

        // Looked up by the key from CommonUtils; the version and vendor fields read this
        // descriptor on every call.
        pluginInfo = ComponentAccessor.getPluginAccessor().getPlugin(commonUtils.getPluginKey());

        this.i18n = i18n;
    }

    /**
     * Fetch the latest plugin information
     *
     * @param companyId Long
     * @return ServiceResponse<PluginVo>
     */
    @Override
    public ServiceResponse<PluginVo> getPluginDetails(final Long companyId, User user) {
        
    	// The response always carries this PluginVo, even when an exception stops filling it
    	// partway; fields set before the exception keep their values.
    	ServiceResponse<PluginVo> response = ServiceResponse.createInstance();
        PluginVo pluginVo = new PluginVo();
        
        try {
			/*plugin version*/
			pluginVo.setPluginVersion(pluginInfo.getPluginInformation().getVersion());		
			
			/*licensed to*/
			pluginVo.setLicensedTo(pluginLicense != null ? pluginLicense.getOrganization().getName(): i18n.getText(NOT_APPLICABLE));
			/*license description*/
			pluginVo.setLicenseDesc(pluginLicense != null ? pluginLicense.getDescription(): "");
			/*vendor name*/
			pluginVo.setVendorName(pluginInfo.getPluginInformation().getVendorName());		
			/*vendor url*/
			pluginVo.setVendorUrl(pluginInfo.getPluginInformation().getVendorUrl());	
			
			/*support entitlement number*/
			pluginVo.setSupportEntitlementNumber(pluginLicense != null ? (String) pluginLicense.getSupportEntitlementNumber().getOrElse(i18n.getText(NOT_APPLICABLE)) : i18n.getText(NOT_APPLICABLE));
	
			/*maintainance expiry date*/
			if(pluginLicense != null) {
				// The maintenance expiry Option is unwrapped, and its Joda DateTime is turned into
				// epoch millis and then into a Timestamp, which is the type passed to
				// DateFormatter.
				Timestamp expiry = new Timestamp(((DateTime) pluginLicense.getMaintenanceExpiryDate().get()).getMillis());
				pluginVo.setMaintenanceExpiryDate(DateFormatter.formatCompleteDate(expiry));
			} else {
				// With no license, the date shows the same localized placeholder as the other
				// license fields.
				pluginVo.setMaintenanceExpiryDate(i18n.getText(NOT_APPLICABLE));
			}
				
		}catch (Exception e) {
            // Logged rather than rethrown so that callers always get a response object.
            logger.error("Unable to fetch plugin details ", e);
        }
        
        response.setInstance(pluginVo);
        return response;
    }		
    
	
}
