/*
 * Maps up_frm_usr_sharing rows, each pairing a form with a user it is shared with. Both links are
 * required, the form column is indexed for lookups by form, and columns preload.
 */
package com.lantetia.apps.server.persistence.entity.form;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("up_frm_usr_sharing")
@Preload
public interface FormUserSharingEntity extends EntityLong  {

    @NotNull
    @Indexed
    public FormEntity getForm();
    public void setForm(FormEntity form);

    @NotNull
    public UserEntity getUser();
    public void setUser(UserEntity label);

}
