package com.lantetia.apps.service.common;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface VelocityRenderer {

    /**
     * These names are shared with templates; changing a value breaks any template that refers to
     * the old name.
     */
    public static final String REQUEST_PARAM = "req";
    public static final String I18N_PARAM = "i18n";
    public static final String RESOURCES_PATH_PARAM= "resourcesPath";

    /**
     * Renders the template file within the page decorator
     */
    public void renderTemplate(final HttpServletRequest request, final HttpServletResponse response, final String templateName, Map<String, Object> context) throws IOException;

    /**
     * renders the fragment simply, without any decorations
     */
    public String renderTemplate(final String templateName, Map<String, Object> context);
}
