/*
 * Holds the level settings: an enabled flag and a display name for each of the company, team and
 * individual levels, plus one flag for using team types as levels. It is a mutable bean with a
 * no-argument constructor and a full constructor; nothing here checks that an enabled level has a
 * name.
 */
package com.lantetia.apps.vo.objective;

public class LevelSettingVo {
    private boolean companyLevelEnabled;
    private String companyLevelName;
    private boolean teamLevelEnabled;
    private String teamLevelName;
    private boolean individualLevelEnabled;
    private String individualLevelName;
    private boolean teamTypeAsLevelEnabled;

    /**
     * Leaves every flag false and every name null until the setters are called.
     */
    public LevelSettingVo() {
    }

    /**
     * The parameters alternate flag and name for the company, team and individual levels, and
     * teamTypeAsLevelEnabled comes last. A mismatched order of booleans or of strings still
     * compiles, so callers must follow this sequence.
     */
    public LevelSettingVo(boolean companyLevelEnabled, String companyLevelName, boolean teamLevelEnabled, String teamLevelName,
            boolean individualLevelEnabled, String individualLevelName, boolean teamTypeAsLevelEnabled) {
        this.companyLevelEnabled = companyLevelEnabled;
        this.companyLevelName = companyLevelName;
        this.teamLevelEnabled = teamLevelEnabled;
        this.teamLevelName = teamLevelName;
        this.individualLevelEnabled = individualLevelEnabled;
        this.individualLevelName = individualLevelName;
        this.teamTypeAsLevelEnabled = teamTypeAsLevelEnabled;
    }

    public boolean isCompanyLevelEnabled() {
        return this.companyLevelEnabled;
    }

    public void setCompanyLevelEnabled(boolean companyLevelEnabled) {
        this.companyLevelEnabled = companyLevelEnabled;
    }

    public String getCompanyLevelName() {
        return this.companyLevelName;
    }

    public void setCompanyLevelName(String companyLevelName) {
        this.companyLevelName = companyLevelName;
    }

    public boolean isTeamLevelEnabled() {
        return this.teamLevelEnabled;
    }

    public void setTeamLevelEnabled(boolean teamLevelEnabled) {
        this.teamLevelEnabled = teamLevelEnabled;
    }

    public String getTeamLevelName() {
        return this.teamLevelName;
    }

    public void setTeamLevelName(String teamLevelName) {
        this.teamLevelName = teamLevelName;
    }

    public boolean isIndividualLevelEnabled() {
        return this.individualLevelEnabled;
    }

    public void setIndividualLevelEnabled(boolean individualLevelEnabled) {
        this.individualLevelEnabled = individualLevelEnabled;
    }

    public String getIndividualLevelName() {
        return this.individualLevelName;
    }

    public void setIndividualLevelName(String individualLevelName) {
        this.individualLevelName = individualLevelName;
    }

    /**
     * Unlike the three level flags, this flag has no paired name field.
     */
    public boolean isTeamTypeAsLevelEnabled() {
        return this.teamTypeAsLevelEnabled;
    }

    public void setTeamTypeAsLevelEnabled(boolean teamTypeAsLevelEnabled) {
        this.teamTypeAsLevelEnabled = teamTypeAsLevelEnabled;
    }

}
