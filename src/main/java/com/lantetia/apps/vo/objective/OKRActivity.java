/*
 * Holds one activity entry with six independent slots: objective, key result, key-result action,
 * comment, link and cycle. Only the default constructor exists, so any slot not set is null, and
 * readers must check each one before use.
 */
package com.lantetia.apps.vo.objective;

public class OKRActivity {
    /**
     * Nothing here limits how many slots are filled; that is up to whoever builds the entry.
     */
    private ObjectiveVo objective;
    private KeyResultVo keyResult;
    private KeyResultActionVo keyResultAction;
    private ObjectiveCommentVo comment;
    private ObjectiveLinkVo link;
    private ObjectiveCycleVo cycle;

    public ObjectiveVo getObjective() {
        return this.objective;
    }

    public void setObjective(ObjectiveVo objective) {
        this.objective = objective;
    }

    public KeyResultVo getKeyResult() {
        return this.keyResult;
    }

    public void setKeyResult(KeyResultVo keyResult) {
        this.keyResult = keyResult;
    }

    public ObjectiveCommentVo getComment() {
        return this.comment;
    }

    public void setComment(ObjectiveCommentVo comment) {
        this.comment = comment;
    }

    public KeyResultActionVo getKeyResultAction() {
        return this.keyResultAction;
    }

    public void setKeyResultAction(KeyResultActionVo keyResultAction) {
        this.keyResultAction = keyResultAction;
    }

    public ObjectiveLinkVo getLink() {
        return this.link;
    }

    public void setLink(ObjectiveLinkVo link) {
        this.link = link;
    }

    public ObjectiveCycleVo getCycle() {
        return this.cycle;
    }

    public void setCycle(ObjectiveCycleVo cycle) {
        this.cycle = cycle;
    }

}
