/*
 * Fills the Velocity template context with the values every page needs: the i18n helper, the
 * plugin's download-resources path, host URL and plugin key, the current user's key and locale,
 * app module settings from application.json, and the project id when a project is in the context.
 * It writes into the map it is given and returns that same map, so existing entries with these
 * names are overwritten. VelocityRendererImpl calls it before each render.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.StaticResourceProvider;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class VelocityContextProvider implements ContextProvider {

    private static final String RESOURCES_KEY = "resources";

    private final VelocityRequestContextFactory velocityRequestContextFactory;

    private final AuthenticationContext authenticationContext;
    private final I18n i18n;
    private final StaticResourceProvider staticResourceProvider;
    private final CommonUtils commonUtils;
    private final ApplicationPropertiesProvider applicationPropertiesProvider;

    @Inject
    public VelocityContextProvider(AuthenticationContext authenticationContext, I18n i18n,
            @ComponentImport VelocityRequestContextFactory velocityRequestContextFactory,
            StaticResourceProvider staticResourceProvider, CommonUtils commonUtils,
            ApplicationPropertiesProvider applicationPropertiesProvider) {

        this.authenticationContext = authenticationContext;
        this.i18n = i18n;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
        this.staticResourceProvider = staticResourceProvider;
        this.commonUtils = commonUtils;
        this.applicationPropertiesProvider = applicationPropertiesProvider;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {

    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {

        context.put("i18n", this.i18n);

        // For base URL B and plugin key K this gives B/download/resources/K:resources, with the
        // last part taken from RESOURCES_KEY.
        context.put("resourcesPath", new StringBuilder()
                .append(this.velocityRequestContextFactory.getJiraVelocityRequestContext().getBaseUrl())
                .append("/download/resources/")
                .append(commonUtils.getPluginKey())
                .append(":")
                .append(RESOURCES_KEY).toString());

        // Both flags are always false from this provider.
        context.put("isCloud", false);
        context.put("isStandalone", false);
        context.put("hostBaseUrl", this.velocityRequestContextFactory.getJiraVelocityRequestContext().getBaseUrl());
        context.put("addonKey", commonUtils.getPluginKey());
        context.put("staticResourceProvider", this.staticResourceProvider);
        // An anonymous request, or one whose user cannot be resolved, yields the empty string
        // instead of a key.
        context.put("userKey", authenticationContext.getUser() != null ? authenticationContext.getUser().getKey() : "");
        context.put("appModules", applicationPropertiesProvider.getValue("app.modules"));
        context.put("appEndPointAlias", applicationPropertiesProvider.getValue("app.endpoint.alias"));

        context.put("path", "");

        // Only set when the caller's context already holds a project entry, which must be a Jira
        // Project or the cast fails.
        if (context.get("project") != null) {
            long projectId = ((Project) context.get("project")).getId();
            context.put("projectId", projectId);
        }
        // The locale comes from the resolved user and is the empty string when there is none.
        context.put("locale", authenticationContext.getUser() != null ? authenticationContext.getUser().getLocale() : "");
        return context;
    }
}
