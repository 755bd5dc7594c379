/*
 * Loads the classpath resource application.json once, when the bean is built, parses it into a
 * Jackson tree and answers string lookups of its top-level fields. If reading or parsing fails,
 * the error is logged, the tree stays null and every later getValue call returns null.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.service.common.ApplicationPropertiesProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class ApplicationPropertiesProviderImpl implements ApplicationPropertiesProvider {

    private static Logger logger = LoggerFactory.getLogger(ApplicationPropertiesProviderImpl.class);

    JsonNode resourceSchema = null;

    public ApplicationPropertiesProviderImpl() {
        try {
            resourceSchema = (new ObjectMapper()).readTree(getContent("application.json"));
        } catch (Exception e) {
            logger.error("Exception in ApplicationPropertiesProviderImpl", e);
        }
    }

    @Override
    public String getValue(String key) {
        String val = null;

        try {
            // path() looks up key as one literal field name, so "addon.key" matches a top-level
            // field named exactly that, not a nested object; an absent field yields a missing node
            // whose text is the empty string, while a null tree throws and is caught, giving null.
            val = resourceSchema.path(key).asText();
        } catch (Exception e) {
            logger.error("Exception in getValue from ApplicationPropertiesProviderImpl", e);
        }
        return val;
    }

    private String getContent(String path) {
        String content = null;
        try {
            ClassPathResource classPathResource = new ClassPathResource(path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(classPathResource.getInputStream()));
            content = bufferedReader.lines().collect(Collectors.joining("\n"));
            bufferedReader.close();
        } catch (IOException exc) {
            logger.error("Exception in getContent from ApplicationPropertiesProviderImpl", exc);
        }
        return content;
    }

}
