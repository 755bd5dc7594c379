/*
 * Holds an objective's conversion settings: one boolean flag plus many nested config references,
 * each exposed through a getter and setter that store or return the reference unchanged. Nested
 * configs reach key results, links, relations, comments, grades and users, and some fields take
 * this same type, so a graph built through the setters can loop back on itself. A new instance has
 * the flag false and every reference null; only the static factory at the end presets any of them.
 * Fields have no access modifier, so code in the same package can bypass the setters.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveConverterConfig {

    /**
     * Leaves the flag false and every nested config null; callers add nested configs afterwards
     * through the setters.
     */
    public ObjectiveConverterConfig() {

    }

    /**
     * Sets only the flag; all nested references still start null, as with the no-argument
     * constructor.
     */
    public ObjectiveConverterConfig(boolean forFeedBackResource) {
        this.forFeedBackResource = forFeedBackResource;
    }

    /**
     * Returns the flag as stored; no other method in this class reads it, and the factory leaves
     * it false.
     */
    public boolean isForFeedBackResource() {
        return forFeedBackResource;
    }

    public void setForFeedBackResource(boolean forFeedBackResource) {
        this.forFeedBackResource = forFeedBackResource;
    }

    /**
     * Starts false when unset, as every boolean field does in Java; it is declared after the
     * accessors that use it, which Java allows.
     */
    boolean forFeedBackResource;
    /**
     * This and the fields below start null; a getter returns null for any part never set, with no
     * default object created.
     */
    ObjectiveCycleConverterConfig objectiveCycleConverterConfig;

    TeamConverterConfig teamConverterConfig;

    LabelConverterConfig labelConverterConfig;

    UserConverterConfig sharedUsersConverterConfig;

    UserConverterConfig ownerConverterConfig;

    TeamConverterConfig sharedTeamsConverterConfig;

    /**
     * Typed as this same class, as is sourceListConverterConfig below; setting either to this
     * instance or to an ancestor makes the graph cyclic.
     */
    ObjectiveConverterConfig contributesToConverterConfig;

    /**
     * Key results have two separate settings here, this one and childrenConverterConfig, which may
     * hold different instances or the same one. A KeyResultConverterConfig can point back to an
     * ObjectiveConverterConfig.
     */
    KeyResultConverterConfig keyResultConverterConfig;

    /**
     * The two contribution settings, this one and receiveContributionFromConverterConfig, use
     * ObjectiveLinkConverterConfig, while the four carry-forward and clone settings below use
     * ObjectiveRelationConverterConfig.
     */
    ObjectiveLinkConverterConfig contributesToListConverterConfig;

    ObjectiveRelationConverterConfig carryForwardToConverterConfig;

    ObjectiveRelationConverterConfig carryForwardFromConverterConfig;

    ObjectiveRelationConverterConfig clonedToConverterConfig;

    ObjectiveRelationConverterConfig clonedFromConverterConfig;

    ObjectiveLinkConverterConfig receiveContributionFromConverterConfig;

    /**
     * The grade config holds objective, key result and creator configs, so it too can lead back to
     * an objective config.
     */
    ObjectiveGradeConverterConfig gradesConverterConfig;

    KeyResultConverterConfig childrenConverterConfig;

    /**
     * The comment config also holds objective and key result configs, one more path by which the
     * graph can return to its start.
     */
    ObjectiveCommentConverterConfig latestCommentConverterConfig;

    /**
     * Typed UIActionConverterConfig, the same type KeyResultConverterConfig stores as its UI
     * action setting, not KeyResultActionConverterConfig.
     */
    UIActionConverterConfig actionConverterConfig;

    WatcherConverterConfig watcherConverterConfig;

    ObjectiveConverterConfig sourceListConverterConfig;

    UnitConverterConfig unitConverterConfig;

    UserConverterConfig createdByConverterConfig;

    UserConverterConfig modifiedByConverterConfig;

    /**
     * IssueConverterConfig has no fields, so this reference carries nothing beyond whether it is
     * set.
     */
    IssueConverterConfig issuesConverterConfig;

    public ObjectiveCycleConverterConfig getObjectiveCycleConverterConfig() {
        return objectiveCycleConverterConfig;
    }

    public void setObjectiveCycleConverterConfig(ObjectiveCycleConverterConfig objectiveCycleConverterConfig) {
        this.objectiveCycleConverterConfig = objectiveCycleConverterConfig;
    }

    public TeamConverterConfig getTeamConverterConfig() {
        return teamConverterConfig;
    }

    public void setTeamConverterConfig(TeamConverterConfig teamConverterConfig) {
        this.teamConverterConfig = teamConverterConfig;
    }

    public LabelConverterConfig getLabelConverterConfig() {
        return labelConverterConfig;
    }

    public void setLabelConverterConfig(LabelConverterConfig labelConverterConfig) {
        this.labelConverterConfig = labelConverterConfig;
    }

    public UserConverterConfig getSharedUsersConverterConfig() {
        return sharedUsersConverterConfig;
    }

    public void setSharedUsersConverterConfig(UserConverterConfig sharedUsersConverterConfig) {
        this.sharedUsersConverterConfig = sharedUsersConverterConfig;
    }

    public TeamConverterConfig getSharedTeamsConverterConfig() {
        return sharedTeamsConverterConfig;
    }

    public void setSharedTeamsConverterConfig(TeamConverterConfig sharedTeamsConverterConfig) {
        this.sharedTeamsConverterConfig = sharedTeamsConverterConfig;
    }

    public ObjectiveConverterConfig getContributesToConverterConfig() {
        return contributesToConverterConfig;
    }

    /**
     * Stores the argument as given, which may be this same instance.
     */
    public void setContributesToConverterConfig(ObjectiveConverterConfig contributesToConverterConfig) {
        this.contributesToConverterConfig = contributesToConverterConfig;
    }

    public KeyResultConverterConfig getKeyResultConverterConfig() {
        return keyResultConverterConfig;
    }

    public void setKeyResultConverterConfig(KeyResultConverterConfig keyResultConverterConfig) {
        this.keyResultConverterConfig = keyResultConverterConfig;
    }

    public ObjectiveLinkConverterConfig getContributesToListConverterConfig() {
        return contributesToListConverterConfig;
    }

    public void setContributesToListConverterConfig(ObjectiveLinkConverterConfig contributesToListConverterConfig) {
        this.contributesToListConverterConfig = contributesToListConverterConfig;
    }

    public ObjectiveRelationConverterConfig getCarryForwardToConverterConfig() {
        return carryForwardToConverterConfig;
    }

    public void setCarryForwardToConverterConfig(ObjectiveRelationConverterConfig carryForwardToConverterConfig) {
        this.carryForwardToConverterConfig = carryForwardToConverterConfig;
    }

    public ObjectiveRelationConverterConfig getCarryForwardFromConverterConfig() {
        return carryForwardFromConverterConfig;
    }

    public void setCarryForwardFromConverterConfig(ObjectiveRelationConverterConfig carryForwardFromConverterConfig) {
        this.carryForwardFromConverterConfig = carryForwardFromConverterConfig;
    }

    public ObjectiveRelationConverterConfig getClonedToConverterConfig() {
        return clonedToConverterConfig;
    }

    public void setClonedToConverterConfig(ObjectiveRelationConverterConfig clonedToConverterConfig) {
        this.clonedToConverterConfig = clonedToConverterConfig;
    }

    public ObjectiveRelationConverterConfig getClonedFromConverterConfig() {
        return clonedFromConverterConfig;
    }

    public void setClonedFromConverterConfig(ObjectiveRelationConverterConfig clonedFromConverterConfig) {
        this.clonedFromConverterConfig = clonedFromConverterConfig;
    }

    public ObjectiveLinkConverterConfig getReceiveContributionFromConverterConfig() {
        return receiveContributionFromConverterConfig;
    }

    public void setReceiveContributionFromConverterConfig(ObjectiveLinkConverterConfig receiveContributionFromConverterConfig) {
        this.receiveContributionFromConverterConfig = receiveContributionFromConverterConfig;
    }

    public ObjectiveGradeConverterConfig getGradesConverterConfig() {
        return gradesConverterConfig;
    }

    public void setGradesConverterConfig(ObjectiveGradeConverterConfig gradesConverterConfig) {
        this.gradesConverterConfig = gradesConverterConfig;
    }

    public KeyResultConverterConfig getChildrenConverterConfig() {
        return childrenConverterConfig;
    }

    public void setChildrenConverterConfig(KeyResultConverterConfig childrenConverterConfig) {
        this.childrenConverterConfig = childrenConverterConfig;
    }

    public ObjectiveCommentConverterConfig getLatestCommentConverterConfig() {
        return latestCommentConverterConfig;
    }

    public void setLatestCommentConverterConfig(ObjectiveCommentConverterConfig latestCommentConverterConfig) {
        this.latestCommentConverterConfig = latestCommentConverterConfig;
    }

    public UIActionConverterConfig getActionConverterConfig() {
        return actionConverterConfig;
    }

    public void setActionConverterConfig(UIActionConverterConfig actionConverterConfig) {
        this.actionConverterConfig = actionConverterConfig;
    }

    public WatcherConverterConfig getWatcherConverterConfig() {
        return watcherConverterConfig;
    }

    public void setWatcherConverterConfig(WatcherConverterConfig watcherConverterConfig) {
        this.watcherConverterConfig = watcherConverterConfig;
    }

    public ObjectiveConverterConfig getSourceListConverterConfig() {
        return sourceListConverterConfig;
    }

    public void setSourceListConverterConfig(ObjectiveConverterConfig sourceListConverterConfig) {
        this.sourceListConverterConfig = sourceListConverterConfig;
    }

    public UnitConverterConfig getUnitConverterConfig() {
        return unitConverterConfig;
    }

    public void setUnitConverterConfig(UnitConverterConfig unitConverterConfig) {
        this.unitConverterConfig = unitConverterConfig;
    }

    public UserConverterConfig getOwnerConverterConfig() {
        return ownerConverterConfig;
    }

    public void setOwnerConverterConfig(UserConverterConfig ownerConverterConfig) {
        this.ownerConverterConfig = ownerConverterConfig;
    }

    public IssueConverterConfig getIssuesConverterConfig() {
        return issuesConverterConfig;
    }

    public void setIssuesConverterConfig(IssueConverterConfig issuesConverterConfig) {
        this.issuesConverterConfig = issuesConverterConfig;
    }

    public UserConverterConfig getCreatedByConverterConfig() {
        return createdByConverterConfig;
    }

    public void setCreatedByConverterConfig(UserConverterConfig createdByConverterConfig) {
        this.createdByConverterConfig = createdByConverterConfig;
    }

    public UserConverterConfig getModifiedByConverterConfig() {
        return modifiedByConverterConfig;
    }

    public void setModifiedByConverterConfig(UserConverterConfig modifiedByConverterConfig) {
        this.modifiedByConverterConfig = modifiedByConverterConfig;
    }

    /**
     * Returns a new graph on each call: an objective config with a shared-users config, a
     * shared-teams config and a separate team config that has its own label config. Every other
     * reference stays null and the flag stays false. Nothing is cached, so a caller may change the
     * result without affecting configs returned by other calls.
     */
    public static ObjectiveConverterConfig getBulkObjHierarchyConverterConfig() {
        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        // Shared teams get a new TeamConverterConfig on which this method sets nothing.
        objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        // A distinct instance from the shared-teams one, so the label config set here is reachable
        // only through teamConverterConfig.
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConfig);
        return objConverterConfig;
    }
}
