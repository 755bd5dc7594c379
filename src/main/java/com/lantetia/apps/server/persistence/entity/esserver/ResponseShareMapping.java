/*
 * Maps RESPONSE_SHARE, which pairs a response with a user it is shared with, and
 * ResponseMapping.getSharings lists these rows. Neither reference is declared NOT NULL.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("RESPONSE_SHARE")
public interface ResponseShareMapping extends EntityLong {

    public ResponseMapping getResponse();
    public void setResponse(ResponseMapping response);
    public UserMapping getUser();
    public void setUser(UserMapping user);
}
