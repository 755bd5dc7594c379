/*
 * Records one network call linked to an entity: the entity id and integer type code, the company,
 * the URL and HTTP method, and the request and response as strings, along with audit fields.
 */
package com.lantetia.apps.persistence.entity.log;

import com.lantetia.apps.persistence.entity.Auditable;

import java.io.Serializable;

public interface NetworkLog extends Auditable, Serializable {
    /**
     * No setter is declared for the id, unlike the other fields.
     */
    Long getId();

    Long getEntityId();

    void setEntityId(Long entityId);

    Integer getEntityType();

    void setEntityType(Integer entityType);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getUrl();

    void setUrl(String url);

    String getHttpMethod();

    void setHttpMethod(String httpMethod);

    String getRequest();

    void setRequest(String request);

    String getResponse();

    void setResponse(String response);
}
