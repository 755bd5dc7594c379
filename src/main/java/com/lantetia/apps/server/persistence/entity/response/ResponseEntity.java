/*
 * Maps table up_frm_res through Active Objects, with one row per response. It also takes the audit
 * columns of AuditableEntity and links to a form and to a distribution user.
 */
package com.lantetia.apps.server.persistence.entity.response;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_res")
public interface ResponseEntity extends RawEntity<Long>, AuditableEntity {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * Status is a not-null integer that defaults to 0, so a new response starts at 0 unless it is
     * set. No meaning for the values is fixed here.
     */
    @Accessor("status")
    @NotNull
    @Default("0")
    Integer getStatus();

    @Mutator("status")
    void setStatus(Integer status);


    FormEntity getForm();

    void setForm(FormEntity form);

    /**
     * The form and distribution user links are not marked not null, so either of them may be
     * absent on a response.
     */
    DistributionUserEntity getDistributionUser();
    void setDistributionUser(DistributionUserEntity distributionUserEntity);

}
