/*
 * Holds two Boolean display switches for a resource view: whether holidays and weekly offs are
 * shown. Each can also be null when unset.
 */
package com.lantetia.apps.vo.calendar;

public class ResourceViewSettingsVo {
    Boolean showHolidays;
    Boolean showWeeklyOffs;
    public Boolean isShowHolidays() {
        return showHolidays;
    }
    public void setShowHolidays(Boolean showHolidays) {
        this.showHolidays = showHolidays;
    }
    public Boolean isShowWeeklyOffs() {
        return showWeeklyOffs;
    }
    public void setShowWeeklyOffs(Boolean showWeeklyOffs) {
        this.showWeeklyOffs = showWeeklyOffs;
    }
}
