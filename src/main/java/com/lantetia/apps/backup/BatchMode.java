/*
 * Two-state switch; from turns a boolean into it, true giving ON.
 */
package com.lantetia.apps.backup;

public enum BatchMode
{
    ON,
    OFF;

    static BatchMode from(boolean batch)
    {
        return batch ? ON : OFF;
    }
}
