/*
 * Maps table up_frm_res_share through Active Objects. Each row links one user to one response, and
 * neither link is marked not null.
 */
package com.lantetia.apps.server.persistence.entity.response;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_res_share")
public interface ResponseShareEntity extends RawEntity<Long> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    UserEntity getUser();
    void setUser(UserEntity user);

    ResponseEntity getResponse();
    void setResponse(ResponseEntity response);

}
