/*
 * Permission checks for public calendars, each passed to PermissionUtils.hasPermission. Create
 * needs only its permission key; edit and delete also need an option key. A user with the for-any
 * option may edit or delete any calendar, while a user with the for-owner option may do so only on
 * calendars whose owner has the user's id.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.directory.User;

public class CalendarPermission {

    private CalendarPermission() {

    }
    public static boolean hasCreatePublicCalendar(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "perm_cal_create_public_calendar");
    }

    public static boolean hasEditPublicCalendar(final User loggedInUser, final Calendar calendar) {
        // calendar is read only when the for-any check fails, so it has to be non-null in that
        // case; a calendar with no owner passes only through the for-any check.
        return hasEditPublicCalendarAlways(loggedInUser)
                || (hasEditPublicCalendarForOwner(loggedInUser) && calendar.getOwner() != null
                && loggedInUser.getId().equals(calendar.getOwner().getId()));
    }

    public static boolean hasEditPublicCalendarAlways(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "perm_cal_edit_public_calendar", "perm_cal_edit_public_calendar_for_any");
    }

    public static boolean hasEditPublicCalendarForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "perm_cal_edit_public_calendar", "perm_cal_edit_public_calendar_for_owner");
    }

    public static boolean hasDeletePublicCalendar(final User loggedInUser, final Calendar calendar) {
        // Same rule as hasEditPublicCalendar, with the delete permission and the delete options in
        // place of the edit ones.
        return hasDeletePublicCalendarAlways(loggedInUser)
                || (hasDeletePublicCalendarForOwner(loggedInUser) && calendar.getOwner() != null
                && loggedInUser.getId().equals(calendar.getOwner().getId()));
    }

    public static boolean hasDeletePublicCalendarAlways(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "perm_cal_delete_public_calendar", "perm_cal_delete_public_calendar_for_any");
    }

    public static boolean hasDeletePublicCalendarForOwner(final User loggedInUser) {
        return PermissionUtils.hasPermission(loggedInUser, "perm_cal_delete_public_calendar", "perm_cal_delete_public_calendar_for_owner");
    }

}
