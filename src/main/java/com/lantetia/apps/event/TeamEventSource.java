package com.lantetia.apps.event;

/**
 * Immutable pair of the company id and the team id. It is the source object of TeamDeleteEvent.
 */
public class TeamEventSource {
    private Long companyId;
    private Long teamId;

    /**
     * Either id may be null; nothing here checks them.
     */
    public TeamEventSource(Long companyId, Long teamId) {
        this.companyId = companyId;
        this.teamId = teamId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getTeamId() {
        return teamId;
    }
}
