/*
 * Builds URLs for the app's pages from Jira's configured base URL. getRoute joins the base URL,
 * the servlet path and the plugin key from CommonUtils into the page-controller address.
 * getPageUrls returns a fixed map from page names to ?page= query strings. The base URL is read
 * from Jira's application properties on each call, so a changed setting is picked up.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Route Helper for Jira integration
 */
@Component
public class RouteHelperImpl implements RouteHelper {

	String addonKey;
	/**
	 * Filled once in the constructor, and getPageUrls returns this same mutable map, so a change
	 * made by one caller is seen by every later caller.
	 */
	private Map<String, String> pageUrls = new HashMap<String, String>();

	private final CommonUtils utils;

	@Inject
	public RouteHelperImpl(CommonUtils utils, ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.pageUrls.put("myprofilePageUrl", "?page=myprofile");
		this.pageUrls.put("leavesPageUrl", "?page=leaves");
		this.pageUrls.put("okrPageUrl", "?page=okr");
		this.pageUrls.put("formPageUrl", "?page=forms");
		this.pageUrls.put("feedbackPageUrl", "?page=feedback");
		this.pageUrls.put("companyDirPageUrl", "?page=directory");
		this.utils = utils;
		this.addonKey = applicationPropertiesProvider.getValue("addon.key");
	}

	@Override
	public String getRoute() {
		String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString(APKeys.JIRA_BASEURL);
		// For example, base B and plugin key K give B/plugins/servlet/K/apps/page-controller.
		return baseUrl + "/plugins/servlet/" + this.utils.getPluginKey() + "/apps/page-controller";
	}

	@Override
	public String getRouteWithoutContext(Long companyId) {
		return this.getRoute();
	}

	@Override
	public Map<String, String> getPageUrls() {
		return this.pageUrls;
	}

	@Override
	public String getResourceUrl() {
		String url = "";
		String resourceUrl = this.getBaseUrl(null);
		// With no base URL set, an empty string is returned, not "null/".
		if (resourceUrl != null) {
			url = resourceUrl + "/";
		}
		return url;

	}

	@Override
	public String getHostBaseUrl() {
		return null;
	}

	@Override
	public String getBaseUrl(Long companyId) {
		return ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
	}

	@Override
	public String getOkrResourceUrl(Long srNo, String path, String prefix) {
		// For example, path "p=", prefix "id" and srNo 5 give "&p=id5".
		return "&" + path + prefix + srNo;
	}

	@Override
	public String getLoginRedirectUrl() {
		return "";
	}

}
