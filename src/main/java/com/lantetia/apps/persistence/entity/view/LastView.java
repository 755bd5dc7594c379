/*
 * Links a User to a View under an Integer type, with constants naming its entity and its id, user,
 * view and type columns.
 */
package com.lantetia.apps.persistence.entity.view;

import com.lantetia.apps.persistence.entity.directory.User;

public interface LastView {

    String ENTITY_NAME = "up_obj_last_view";
    String ID = "id";
    String USER_ID = "user_id";
    String VIEW_ID = "view_id";
    String TYPE = "type";

    Long getId();

    void setId(Long id);

    User getUser();

    void setUser(User user);

    Integer getType();

    void setType(Integer type);

    View getView();

    void setView(View view);
}
