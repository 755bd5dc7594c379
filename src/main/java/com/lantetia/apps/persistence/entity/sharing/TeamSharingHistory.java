/*
 * History counterpart of TeamSharing with the same company, team, sharing id and type id. Its
 * constants add revision, value and action columns, and it extends HistoryEntity instead of
 * Auditable.
 */
package com.lantetia.apps.persistence.entity.sharing;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.history.HistoryEntity;

public interface TeamSharingHistory extends HistoryEntity {

    String ENTITY_NAME = "up_team_shar_hist";
    String ID = "id";
    String REV_ID = "rev_id";
    String SHARED_ID = "shared_id";
    String TEAM_ID = "team_id";
    String TYPE_ID = "type_id";
    String VALUE = "value";
    String ACTION = "action";
    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Team getTeam();

    Long getSharingId();

    void setSharingId(Long sharingId);

    Integer getTypeId();

    void setTypeId(Integer typeId);
}
