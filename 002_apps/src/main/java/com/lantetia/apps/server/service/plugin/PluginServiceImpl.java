/*
 * Collects the plugin's version, vendor and license details into a PluginVo wrapped in a
 * ServiceResponse. The constructor reads the plugin license and the Plugin record, and those
 * fields are set only there, so every getPluginDetails call reuses them. Without a license, the
 * license fields fall back to the localised not-applicable text, or to an empty string for the
 * description.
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

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginServiceImpl implements PluginService {
	private PluginLicense pluginLicense;
	private Plugin pluginInfo;
	private final I18n i18n ;

	private static final String NOT_APPLICABLE = "com.lantetia.apps.core.common.na";

	private static Logger logger = LoggerFactory.getLogger(PluginServiceImpl.class);

	/**
	 * Injected Dependencies
	 */
	@Inject
	public PluginServiceImpl(@ComponentImport PluginLicenseManager pluginLicenseManager, I18n i18n, 
			CommonUtils commonUtils) {
		// pluginLicense stays null when the manager reports no license; every read of it in
		// getPluginDetails checks for null first.
		if (pluginLicenseManager.getLicense().isDefined()) {
			this.pluginLicense = pluginLicenseManager.getLicense().get();
		}
		this.pluginInfo = ComponentAccessor.getPluginAccessor().getPlugin(commonUtils.getPluginKey());
		this.i18n = i18n ; 
	}

	@Override
	public ServiceResponse<PluginVo> getPluginDetails(Long companyId, User user) {
		ServiceResponse<PluginVo> response = ServiceResponse.createInstance();
		PluginVo pluginVo = new PluginVo();
		try{
			pluginVo.setPluginVersion(pluginInfo.getPluginInformation().getVersion());
			pluginVo.setLicensedTo(pluginLicense != null ? pluginLicense.getOrganization().getName() : i18n.getText(NOT_APPLICABLE));
			pluginVo.setLicenseDesc(pluginLicense != null ? pluginLicense.getDescription() : "");
			pluginVo.setVendorName(pluginInfo.getPluginInformation().getVendorName());
			pluginVo.setVendorUrl(pluginInfo.getPluginInformation().getVendorUrl());

			// Even with a license, a missing support entitlement number falls back to the
			// not-applicable text through getOrElse.
			pluginVo.setSupportEntitlementNumber(pluginLicense != null ? pluginLicense.getSupportEntitlementNumber().getOrElse(i18n.getText(NOT_APPLICABLE)) : i18n.getText(NOT_APPLICABLE));
			if (pluginLicense != null) {
				// The expiry date is turned into a java.sql.Timestamp from its epoch milliseconds
				// for DateFormatter; get() is called without a check, so an absent expiry date
				// throws here.
				java.sql.Timestamp expiry = new java.sql.Timestamp(pluginLicense.getMaintenanceExpiryDate().get().getMillis());
				pluginVo.setMaintenanceExpiryDate(DateFormatter.formatCompleteDate(expiry));
			} else {
				pluginVo.setMaintenanceExpiryDate(i18n.getText(NOT_APPLICABLE));
			}
		} catch(Exception e) {
			// Any exception stops filling at that point: fields set earlier keep their values, the
			// rest stay unset, and the partly filled PluginVo is still returned.
			logger.error("Unable to fetch plugin details ", e);
		}
		response.setInstance(pluginVo);
		return response;
	}
}
