/*
 * Links one Response to one User it is shared with, as a record with its own id and company id.
 * Response keeps these records in getResponseShares.
 */
package com.lantetia.apps.persistence.entity.response;

import com.lantetia.apps.persistence.entity.directory.User;

public interface ResponseShare {
    public static final String ENTITY_NAME = "up_frm_res_share";
    public static final String ID = "id";
    public static final String RESPONSE_ID = "response_id";
    public static final String USER_ID = "user_id";
    public static final String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    User getUser();

    void setUser(User user);

    Response getResponse();

    void setResponse(Response response);
}
