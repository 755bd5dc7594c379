/*
 * Renders Velocity templates through the platform TemplateRenderer after VelocityContextProvider
 * adds its standard entries, either to a string or straight into an HTTP response as UTF-8 HTML.
 * Rendering and IO failures surface as an unchecked VelocityException.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.VelocityRenderer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.exception.VelocityException;
import org.springframework.stereotype.Component;

@Component
public class VelocityRendererImpl implements VelocityRenderer {

    private final TemplateRenderer templateRenderer;
    private final VelocityContextProvider contextProvider;

    @Inject
    public VelocityRendererImpl(@ComponentImport TemplateRenderer templateRenderer,
            VelocityContextProvider contextProvider) {

        this.templateRenderer = templateRenderer;
        this.contextProvider = contextProvider;
    }

    @Override
    public void renderTemplate(HttpServletRequest req, HttpServletResponse resp, String template,
            Map<String, Object> contextParams) throws IOException {

        // the request is made available to the templates
        contextParams.put("req", req);

        // The content type is set before getWriter() so the writer uses UTF-8.
        resp.setContentType("text/html; charset=UTF-8");

        resp.getWriter().write(renderTemplate(template, contextParams));
    }

    @Override
    public String renderTemplate(String templatePath, Map<String, Object> contextParams) {
        // The copy keeps the provider's standard entries out of the caller's map.
        Map<String, Object> contextParamsMap = new HashMap<>(contextParams);
        return doRenderTemplate(templatePath, contextParamsMap);
    }


    @SuppressWarnings("deprecation")
    private String doRenderTemplate(@Nonnull String templatePath, @Nonnull Map<String, Object> contextParams) {

        StringWriter writer = new StringWriter();
        try {
            // Runs before rendering and overwrites same-named keys: a caller entry "path" = "/x"
            // reaches the template as the empty string.
            contextProvider.getContextMap(contextParams);
            templateRenderer.render(templatePath, contextParams, writer);
        } catch (RenderingException e) {
            // Both checked failures are wrapped as unchecked exceptions, so the string overload
            // declares none and callers see a runtime VelocityException.
            throw new VelocityException(e);
        } catch (IOException e) {
            throw new VelocityException(e);
        }
        return writer.toString();
    }

}
