/*
 * Holds one custom-field history entry as a mutable bean. It links a history revision to the
 * objective or key result and the custom field involved, and records the change in two forms:
 * scalar old and new values as strings, and selected options as lists of ids. The class fills none
 * of these in and checks none of them, so any can be null.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.vo.history.HistoryRevisionVo;

import java.util.List;

public class CustomFieldHistoryVo {

    private HistoryRevisionVo historyRevision;
    private ObjectiveVo objective;
    private KeyResultVo keyResult;
    private CustomFieldVo customField;
    /**
     * The string values carry the before and after state for single-value fields.
     */
    private String oldValue;
    private String newValue;
    /**
     * These option lists hold ids and are stored by reference, not copied.
     */
    private List<Long> oldOptions;
    private List<Long> newOptions;
    private String historyValue;
    /**
     * The accessors are isSave and setSave, so under JavaBeans naming the property is "save" and
     * not "isSave".
     */
    private boolean isSave;

    public HistoryRevisionVo getHistoryRevision() {
        return historyRevision;
    }

    public void setHistoryRevision(HistoryRevisionVo historyRevision) {
        this.historyRevision = historyRevision;
    }

    public ObjectiveVo getObjective() {
        return objective;
    }

    public void setObjective(ObjectiveVo objective) {
        this.objective = objective;
    }

    public KeyResultVo getKeyResult() {
        return keyResult;
    }

    public void setKeyResult(KeyResultVo keyResult) {
        this.keyResult = keyResult;
    }

    public CustomFieldVo getCustomField() {
        return customField;
    }

    public void setCustomField(CustomFieldVo customField) {
        this.customField = customField;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public List<Long> getOldOptions() {
        return oldOptions;
    }

    public void setOldOptions(List<Long> oldOptions) {
        this.oldOptions = oldOptions;
    }

    public List<Long> getNewOptions() {
        return newOptions;
    }

    public void setNewOptions(List<Long> newOptions) {
        this.newOptions = newOptions;
    }

    public String getHistoryValue() {
        return historyValue;
    }

    public void setHistoryValue(String historyValue) {
        this.historyValue = historyValue;
    }

    public boolean isSave() {
        return isSave;
    }

    public void setSave(boolean isSave) {
        this.isSave = isSave;
    }

}
