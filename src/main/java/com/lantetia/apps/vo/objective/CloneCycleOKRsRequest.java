/*
 * Carries a request to copy OKRs from one cycle into another, with five flags for which related
 * data to bring along. It is a plain mutable bean with getters and setters and no validation. Both
 * cycle ids may be null, and each boolean is false until set.
 */
package com.lantetia.apps.vo.objective;

public class CloneCycleOKRsRequest {

    /**
     * These are parameter-name keys; code that reads them must use these exact strings, spelling
     * included.
     */
    public static final String CLONE_FROM_CYCLE_PARAM = "cloneFromCycle";
    public static final String CLONE_OKRS_JOB_RUNNING_PARAM = "cloneOkrsJobRunnig";

    /**
     * The ids are boxed, so an omitted cycle is null rather than 0.
     */
    private Long cloneIntoCycle;
    private Long cloneFromCycle;
    /**
     * These are primitive booleans, so an unset option reads as false and cannot be told apart
     * from an explicit false.
     */
    private boolean alignments;
    private boolean comments;
    private boolean keyResults;
    private boolean keyResultActions;
    private boolean keyResultCalculations;

    public Long getCloneIntoCycle() {
        return cloneIntoCycle;
    }

    public void setCloneIntoCycle(Long cloneIntoCycle) {
        this.cloneIntoCycle = cloneIntoCycle;
    }

    public Long getCloneFromCycle() {
        return cloneFromCycle;
    }

    public void setCloneFromCycle(Long cloneFromCycle) {
        this.cloneFromCycle = cloneFromCycle;
    }

    public boolean isAlignments() {
        return alignments;
    }

    public void setAlignments(boolean alignments) {
        this.alignments = alignments;
    }

    public boolean isComments() {
        return comments;
    }

    public void setComments(boolean comments) {
        this.comments = comments;
    }

    public boolean isKeyResults() {
        return keyResults;
    }

    public void setKeyResults(boolean keyResults) {
        this.keyResults = keyResults;
    }

    public boolean isKeyResultActions() {
        return keyResultActions;
    }

    public void setKeyResultActions(boolean keyResultActions) {
        this.keyResultActions = keyResultActions;
    }

    public boolean isKeyResultCalculations() {
        return keyResultCalculations;
    }

    public void setKeyResultCalculations(boolean keyResultCalculations) {
        this.keyResultCalculations = keyResultCalculations;
    }

}
