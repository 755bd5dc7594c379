/*
 * Names the three kinds of history change, each carrying a one-letter code.
 */
package com.lantetia.apps.persistence.dao.history;

public enum HistoryAction {
    INSERTED("C"), UPDATED("U"), DELETED("D");

    private final String name;

    HistoryAction(String value) {
        this.name = value;
    }

    public String value() {
        return this.name;
    }

    @Override
    public String toString() {
        // Returns the code, so string concatenation prints C, U or D.
        return this.name;
    }
}
