/*
 * Builds the app's URLs from the Jira base URL read from application properties: the
 * page-controller servlet route, the resource base and OKR query fragments, plus a fixed map of
 * page query strings. Company ids are accepted but have no effect on any result here.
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

@Component
public class RouteHelperImpl implements RouteHelper{

    String addonKey;

    private Map<String, String> pageUrls = new HashMap<>();

    private final CommonUtils utils;

    @Inject
    public RouteHelperImpl(CommonUtils utils, ApplicationPropertiesProvider applicationPropertiesProvider) {
        // Fixed page-name keys mapped to query strings; getPageUrls returns this same instance, so
        // a change made by one caller is seen by all later callers.
        pageUrls.put("myprofilePageUrl", "?page=myprofile");
        pageUrls.put("leavesPageUrl", "?page=leaves");
        pageUrls.put("okrPageUrl", "?page=okr");
        pageUrls.put("formPageUrl", "?page=forms");
        pageUrls.put("feedbackPageUrl", "?page=feedback");
        pageUrls.put("companyDirPageUrl", "?page=directory");
        this.utils = utils;
        addonKey = applicationPropertiesProvider.getValue("addon.key");
    }

    @Override
    public String getRoute() {
        String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        // For base URL B and plugin key K this gives B/plugins/servlet/K/apps/page-controller.
        return baseUrl+"/plugins/servlet/"+utils.getPluginKey()+"/apps/page-controller";
    }

    @Override
    public String getRouteWithoutContext(Long companyId) {
        return this.getRoute();
    }

    @Override
    public Map<String, String> getPageUrls() {
        return pageUrls;
    }

    @Override
    public String getResourceUrl() {

        String url = "";
        String resourceUrl = getBaseUrl(null);

        // Without a configured base URL the resource URL is the empty string rather than "null/".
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
        // Concatenated as is: srNo 5, path "okr" and prefix "=" give "&okr=5".
        return "&"+path+prefix+srNo;
    }

    @Override
    public String getLoginRedirectUrl() {
        return "";
    }


}
