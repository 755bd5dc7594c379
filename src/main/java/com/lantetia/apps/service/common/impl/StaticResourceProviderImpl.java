/*
 * Reads asset-manifest.json from the class path once, at construction, and keeps its "files"
 * object. Each key lookup is answered from that object, with any leading slash removed from the
 * path.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.service.common.StaticResourceProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class StaticResourceProviderImpl implements StaticResourceProvider {
    private static Logger logger = LoggerFactory.getLogger(StaticResourceProviderImpl.class);
    /**
     * Stays null if the manifest cannot be read or parsed, because the constructor logs the error
     * instead of failing.
     */
    JsonNode resourceSchema = null;
    public StaticResourceProviderImpl() {
        try{
            // getContent returns null on an IOException, and any failure here, including parsing
            // that null, is caught below and only logged.
            resourceSchema =  new ObjectMapper().readTree(getContent("asset-manifest.json")).get("files");
        }catch (Exception e){
            logger.error("Error reading 'files' from asset-manifest.json",e);
        }
    }

    @Override
    public String getResourcePath(String key) {
        String value= null;
        try{
            // For an absent key, path() gives a missing node rather than null, and asText() on it
            // gives an empty string. If resourceSchema is null, the exception is logged and null
            // is returned.
            value = resourceSchema.path(key).asText();
            if(value.startsWith("/")) {
                // Only the first slash is removed, e.g. "/static/js/main.js" becomes
                // "static/js/main.js".
                value = value.replaceFirst("/", "");
            }
        }catch (Exception e){
            logger.error("Error on getResourcePath",e);
        }

        return value;
    }

    private String getContent( String path) {
        String content = null;
        try {
            ClassPathResource resource = new ClassPathResource(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream()));
            // The file's lines are joined with "\n" into one string for the JSON parser.
            content = reader.lines().collect(Collectors.joining("\n"));
            reader.close();
        } catch (IOException ex) {
            logger.error("Error reading file from class path", ex);
        }
        return content;
    }
}
