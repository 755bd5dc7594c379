/*
 * Two-valued setting, NONE or CLEAN, with no behaviour attached here.
 */
package com.lantetia.apps.backup;

public enum CleanupMode
{
    NONE,
    CLEAN;
}
