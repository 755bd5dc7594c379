/*
 * Records an item shared with a single User, identified by a sharing id and an integer type id,
 * with constants naming its entity and columns. The nested enum lists the type codes.
 */
package com.lantetia.apps.persistence.entity.sharing;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

public interface UserSharing extends Auditable {

    String ENTITY_NAME = "up_user_shar";
    String ID = "id";
    String SHARED_ID = "shared_id";
    String USER_ID = "user_id";
    String TYPE_ID = "type_id";
    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    User getUser();

    Long getSharingId();

    void setSharingId(Long sharingId);

    Integer getTypeId();

    void setTypeId(Integer typeId);

    /**
     * The codes are 1, 3 and 4, with no 2. They differ from TeamSharingEntityType, where the
     * visibility entry is 2 rather than 4.
     */
    public enum UserSharingEntityType {
        LEAVE_APPLICATION(1),
        ADJUSTMENT_TAG(3),
        LEAVE_APPLICATION_ENFO_VISIBILITY(4);

        private int value;

        UserSharingEntityType(int val) {
            this.value = val;
        }

        public int value() {
            return this.value;
        }
    }
}
