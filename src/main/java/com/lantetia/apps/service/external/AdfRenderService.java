/*
 * Declares conversions of ADF content to HTML and to text, and from text back to JSON.
 */
package com.lantetia.apps.service.external;

public interface AdfRenderService {

    String renderToHtml(String adf);

    String jsonToText(String adf);

    String textToJson(String text);

}
