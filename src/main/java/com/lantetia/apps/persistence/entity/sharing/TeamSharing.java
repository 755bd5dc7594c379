/*
 * Records an item shared with a Team, identified by a sharing id and an integer type id, with
 * constants naming its entity and columns. The nested enum supplies the numeric type codes.
 */
package com.lantetia.apps.persistence.entity.sharing;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Team;

public interface TeamSharing extends Auditable {

    String ENTITY_NAME = "up_team_shar";
    String ID = "id";
    String SHARED_ID = "shared_id";
    String TEAM_ID = "team_id";
    String TYPE_ID = "type_id";
    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    Team getTeam();

    Long getSharingId();

    void setSharingId(Long sharingId);

    Integer getTypeId();

    void setTypeId(Integer typeId);

    /**
     * These are the type codes for getTypeId. value() gives the int to store; for example,
     * LEAVE_APPLICATION_ENFO_VISIBILITY yields 2.
     */
    public enum TeamSharingEntityType {
        LEAVE_APPLICATION(1),
        LEAVE_APPLICATION_ENFO_VISIBILITY(2);

        private int value;

        TeamSharingEntityType(int val) {
            this.value = val;
        }

        public int value() {
            return this.value;
        }
    }
}
