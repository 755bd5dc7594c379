/*
 * Join table up_fb_users linking feedback rows to user rows for FeedbackEntity.getSharedUsers.
 */
package com.lantetia.apps.server.persistence.entity;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_fb_users")
public interface FeedbackUsersEntity extends EntityLong {

    /**
     * Indexed because lookups run by feedback; both references are required.
     */
    @NotNull
    @Indexed
    FeedbackEntity getFeedback();

    void setFeedback(FeedbackEntity feedback);

    @NotNull
    UserEntity getUser();

    void setUser(UserEntity user);
}
