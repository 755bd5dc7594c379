/*
 * Converts ADF (com.atlassian.adf) content between forms, using the shared mapper from
 * CustomObjectMapper. renderToHtml parses the payload into a Jackson tree and hands it to
 * AdfhtmlRenderer. jsonToText deserialises the payload into an ADF Document and returns its plain
 * text. textToJson wraps text in a one-paragraph Document and serialises it. Parse or write errors
 * are printed, and the method returns its fallback value instead of throwing.
 */
package com.lantetia.apps.service.external.impl;

import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.adfRenderer.AdfhtmlRenderer;
import com.lantetia.apps.util.CustomObjectMapper;
import com.atlassian.adf.Document;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AdfRenderServiceImpl implements AdfRenderService {

	@Override
    public String renderToHtml(String jsonpayload){
		
		String msg = "";
		// A null or blank payload returns "" and never reaches the renderer.
		if(!StringUtils.hasText(jsonpayload)){
			return msg;
		}
		
		// Starts as an empty object node so that, if readTree throws, the renderer still receives
		// a node rather than null.
		JsonNode nodes = CustomObjectMapper.getMapper().createObjectNode();
		
		try {
			nodes= CustomObjectMapper.getMapper().readTree(jsonpayload);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return AdfhtmlRenderer.build(nodes).getHtml();
	}
	
    
	@Override
	public String jsonToText(String jsonPayload){
		// Starts as the input, so a blank or non-JSON payload comes back unchanged; for example,
		// plain hello is returned as hello.
		String output = jsonPayload;
		if(!StringUtils.hasText(jsonPayload)){
		   return output;
		}
		
		try {
				// The payload is parsed here as a generic tree and parsed again below into a
				// Document.
				boolean isJSONValid = isJSONValid(jsonPayload);
				if (isJSONValid) {
					Document doc = CustomObjectMapper.getMapper().readValue(jsonPayload, Document.class);
					output = doc.text();
			    }
			    
		} catch (IOException e) {
			e.printStackTrace();
		}
					    
	    
	    return output;
	}
	
	@Override
	public String textToJson(String text){
		// Stays empty if serialisation fails, so the caller gets "" rather than an exception.
		String output = "";
		
		Document doc = Document.create()
                .paragraph(p -> p.text(text));
		
		try {
			output = CustomObjectMapper.getMapper().writeValueAsString(doc);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	    return output;
	}
	
	/**
	 * True when the mapper can parse the string as any JSON tree; it does not check that the tree
	 * has ADF structure.
	 */
	private boolean isJSONValid(String jsonInString ) {
	    try {
	       CustomObjectMapper.getMapper().readTree(jsonInString);
	       return true;
		} catch(IOException e){
	      return false;
	    }
	}
}
