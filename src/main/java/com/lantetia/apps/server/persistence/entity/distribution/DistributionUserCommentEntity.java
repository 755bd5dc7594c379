/*
 * Maps up_frm_dist_usr_comm rows, each holding comment text tied to a distribution-user record and
 * to a user, with audit columns from AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.distribution;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("up_frm_dist_usr_comm")
@Preload
public interface DistributionUserCommentEntity extends RawEntity<Long>, AuditableEntity {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    public DistributionUserEntity getDistributionUser();
    public void setDistributionUser(DistributionUserEntity value);

    public UserEntity getUser();
    public void setUser(UserEntity value);


    /**
     * Unlimited length, so comments of any size fit without truncation.
     */
    @Accessor("comment")
    @StringLength(-1)
    public String getComment();
    @Mutator("comment")
    public void setComment(String value);
}
