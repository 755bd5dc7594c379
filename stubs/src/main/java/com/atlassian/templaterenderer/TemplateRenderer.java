// Stand-in for the host's template renderer: renders Velocity templates from the classpath.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.stereotype.Component;

/**
 * A class with only the context-taking render, where the host's interface also has renderFragment
 * and a render without context.
 */
@Component
public class TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer() {
        engine.setProperty("resource.loader", "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("runtime.log.logsystem.class", JdkLogChute.class.getName());
        engine.setProperty("input.encoding", "UTF-8");
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        try {
            engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (VelocityException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }
}
