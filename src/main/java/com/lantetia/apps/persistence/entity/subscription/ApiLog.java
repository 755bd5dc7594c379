/*
 * A log row for one API call: the user and company ids, a created timestamp, the URL, the request
 * method, and the request and response text as strings. Unlike most entities here it does not
 * extend Auditable, so it sets its own created date.
 */
package com.lantetia.apps.persistence.entity.subscription;

import java.util.Date;

public interface ApiLog {

    String ENTITY_NAME = "up_sa_api_logs";
    String ID = "id";
    String USER_ID = "user_id";
    String COMPANY_ID = "company_id";
    String CREATED = "created";
    String API_URL = "api_url";
    String REQUEST_METHOD = "request_method";
    String REQUEST = "request";
    String RESPONSE = "response";

    Long getId();

    void setId(Long id);

    Date getCreated();

    void setCreated(Date created);

    Long getUserId();

    void setUserId(Long userId);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getApiUrl();

    void setApiUrl(String apiUrl);

    String getRequestMethod();

    void setRequestMethod(String requestMethod);

    String getRequest();

    void setRequest(String request);

    String getResponse();

    void setResponse(String response);
}
