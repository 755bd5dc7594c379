/*
 * Holds an event id, a date range and a list of user ids in final fields, so a built filter cannot
 * change. Any change goes through a fresh builder. Either init(eventId, userIds) or init(existing)
 * creates that builder, which rejects a null event id and a null or empty user list. build() then
 * copies its four fields into the filter. Date strings use the yyyy-MM-dd pattern, and a blank
 * string clears the date.
 */
package com.lantetia.apps.vo.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class OldCalendarFilter {

    private final Long eventId;
    private final Date startDate;
    private final Date endDate;
    private final List<Long> userIds;

    private OldCalendarFilter(CalendarFilterBuilder builder) {
        this.eventId = builder.eventId;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.userIds = builder.userIds;
    }

    public static class CalendarFilterBuilder {

        private Long eventId;
        private Date startDate;
        private Date endDate;
        private List<Long> userIds;

        private CalendarFilterBuilder(Long eventId, List<Long> userIds){
            // CollectionUtils.isEmpty is true for both null and an empty list, so an empty list is
            // rejected with the same message.
            if(eventId == null || CollectionUtils.isEmpty(userIds)) {
                throw new IllegalArgumentException("eventId or userIds cannot be null");
            }
            this.eventId = eventId;
            this.userIds = userIds;
        }

        public OldCalendarFilter build(){
            return new OldCalendarFilter(this);
        }

        public CalendarFilterBuilder eventId(Long eventId){
            this.eventId = eventId;
            return this;
        }

        public CalendarFilterBuilder startDate(Date startDate){
            this.startDate = startDate;
            return this;
        }

        public CalendarFilterBuilder startDate(String startDate){
            try {
                // Lenient parsing at local midnight, as in the newer filter's date setters. A
                // blank or null string yields null.
                this.startDate = StringUtils.isNotBlank(startDate) ? new SimpleDateFormat("yyyy-MM-dd").parse(startDate) : null;
            }catch (ParseException p){
                // After printing the trace to standard error, the method returns normally and
                // startDate keeps its earlier value.
                p.printStackTrace();
            }
            return this;
        }

        public CalendarFilterBuilder endDate(Date endDate){
            this.endDate = endDate;
            return this;
        }

        public CalendarFilterBuilder endDate(String endDate){
            try {
                this.endDate = StringUtils.isNotBlank(endDate) ? new SimpleDateFormat("yyyy-MM-dd").parse(endDate) : null;
            }catch (ParseException p){
                // Same handling as in startDate(String): the trace is printed and endDate is left
                // unchanged.
                p.printStackTrace();
            }
            return this;
        }

        public CalendarFilterBuilder userIds(List<Long> userIds){
            this.userIds = userIds;
            return this;
        }
    }

    public static CalendarFilterBuilder init(Long eventId, List<Long> userIds){
        return new CalendarFilterBuilder(eventId, userIds);
    }

    /**
     * Rebuilds a builder from an existing filter so that a changed copy can be made. A null
     * argument throws a NullPointerException on the field access. userIds is then checked by the
     * constructor. The dates are copied directly as Date objects, without reparsing.
     */
    public static CalendarFilterBuilder init(OldCalendarFilter calendarFilter){
        if(calendarFilter.eventId == null) {
            throw new IllegalArgumentException("eventId cannot be null");
        }
        CalendarFilterBuilder calendarFilterBuilder = new CalendarFilterBuilder(calendarFilter.eventId, calendarFilter.userIds);
        calendarFilterBuilder.startDate = calendarFilter.startDate;
        calendarFilterBuilder.endDate = calendarFilter.endDate;
        return calendarFilterBuilder;
    }

    public Long getEventId() {
        return eventId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<Long> getUserIds() {
        return userIds;
    }
}
