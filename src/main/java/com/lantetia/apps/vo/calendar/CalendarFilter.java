/*
 * Carries the criteria for a calendar query (date range, users, teams, event attributes, type ids
 * and several boolean switches), built through the nested builder that init() returns. Chained
 * builder calls collect the values, turning date strings and a comma-free type-id string into
 * typed values, and build() copies every builder field into a new CalendarFilter. The filter stays
 * mutable afterwards through its setters. Lists are held by reference, so later changes to a
 * caller's list show through the filter.
 */
package com.lantetia.apps.vo.calendar;

import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CalendarFilter {

    private Date startDate;
    private Date endDate;
    private List<Long> userIds;
    private UserVo loggedInUser;
    private Long profileAttributeId;
    private String componentId;
    private String colorCode;
    private String eventName;
    private Long calendarEventSourceId;
    /**
     * A Boolean wrapper, so null (not set) stays distinct from false, unlike the primitive flags
     * below.
     */
    private Boolean recurring;
    private String eventTabName;
    private List<Integer> userStatus;
    private List<Long> teamIds;
    /**
     * A primitive, so it is false unless the builder or setSelectAll sets it.
     */
    private boolean isSelectAll;
    private List<Integer> typeIds;
    /**
     * This field and the ones after it have package access, so other classes in this package can
     * read or write them without the accessors.
     */
    String currentYear;
    List<Long> indirectRepoIds;
    boolean isLeaveEnabled;
    List<Long> attrEventSrcIds;
    List<Long> leaveEventSrcIds;
    boolean isPastDated;
    boolean isWithoutApproval;

    /**
     * Copies each builder field one by one. A field added to the class must also be added to the
     * builder and copied here, or it silently keeps its default of null or false.
     */
    private CalendarFilter(CalendarFilterBuilder builder) {
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.userIds = builder.userIds;
        this.loggedInUser = builder.loggedInUser;
        this.profileAttributeId= builder.profileAttributeId;
        this.componentId = builder.componentId;
        this.colorCode = builder.colorCode;
        this.eventName = builder.eventName;
        this.calendarEventSourceId = builder.calendarEventSourceId;
        this.recurring = builder.recurring;
        this.eventTabName = builder.eventTabName;
        this.userStatus = builder.userStatus;
        this.teamIds = builder.teamIds;
        this.isSelectAll = builder.isSelectAll;
        this.typeIds = builder.typeIds;
        this.currentYear = builder.currentYear;
        this.indirectRepoIds = builder.indirectRepoIds;
        this.isLeaveEnabled=builder.isLeaveEnabled;
        this.attrEventSrcIds=builder.attrEventSrcIds;
        this.leaveEventSrcIds=builder.leaveEventSrcIds;
        this.isPastDated=builder.isPastDated;
        this.isWithoutApproval=builder.isWithoutApproval;
    }

    /**
     * Every builder field starts as null or false. Each setter overwrites its field and returns
     * the builder, so the last call for a field wins. build() may be called more than once, and
     * each resulting filter shares the same list objects.
     */
    public static class CalendarFilterBuilder {

        private Date startDate;
        private Date endDate;
        private List<Long> userIds;
        private UserVo loggedInUser;
        private Long profileAttributeId;
        private String componentId;
        private String colorCode;
        private String eventName;
        private Long calendarEventSourceId;
        private Boolean recurring;
        private String eventTabName;
        private List<Integer> userStatus;
        private List<Long> teamIds;
        private boolean isSelectAll;
        private List<Integer> typeIds;
        String currentYear;
        List<Long> indirectRepoIds;
        boolean isLeaveEnabled;
        List<Long> attrEventSrcIds;
        List<Long> leaveEventSrcIds;
        boolean isPastDated;
        boolean isWithoutApproval;

        /**
         * Reachable only through init(List), since it is private and the no-argument constructor
         * leaves userIds null.
         */
        private CalendarFilterBuilder(List<Long> userIds){
            this.userIds = userIds;
        }

        public CalendarFilterBuilder(){}

        public CalendarFilter build(){
            return new CalendarFilter(this);
        }

        public CalendarFilterBuilder startDate(Date startDate){
            this.startDate = startDate;
            return this;
        }

        public CalendarFilterBuilder startDate(String startDate){
            try {
                // A new SimpleDateFormat is created per call because instances are not
                // thread-safe. The result is local midnight in the JVM's default time zone.
                // Parsing is lenient by default, so a day past the month's end rolls into the next
                // month instead of failing. A blank or null string clears the field to null.
                this.startDate = StringUtils.isNotBlank(startDate) ? new SimpleDateFormat("yyyy-MM-dd").parse(startDate) : null;
            }catch (ParseException p){
                /*ParseException Occurred*/
            }
            // Also reached after a ParseException. In that case startDate keeps its earlier value
            // (null if never set), so input such as "abc" is ignored without notice.
            return this;
        }

        public CalendarFilterBuilder endDate(Date endDate){
            this.endDate = endDate;
            return this;
        }

        public CalendarFilterBuilder endDate(String endDate){
            try {
                // Uses the same yyyy-MM-dd, lenient, blank-to-null rules as startDate(String). On
                // a parse failure the earlier endDate is kept.
                this.endDate = StringUtils.isNotBlank(endDate) ? new SimpleDateFormat("yyyy-MM-dd").parse(endDate) : null;
            }catch (ParseException p){
                /*ParseException Occurred*/
            }
            return this;
        }

        public CalendarFilterBuilder userIds(List<Long> userIds){
            this.userIds = userIds;
            return this;
        }

        public CalendarFilterBuilder loggedInUser(UserVo loggedInUser){
            this.loggedInUser = loggedInUser;
            return this;
        }

        public CalendarFilterBuilder profileAttributeId(Long profileAttributeId){
            this.profileAttributeId = profileAttributeId;
            return this;
        }

        public CalendarFilterBuilder componentId(String componentId){
            this.componentId = componentId;
            return this;
        }

        public CalendarFilterBuilder colorCode(String colorCode){
            this.colorCode = colorCode;
            return this;
        }

        public CalendarFilterBuilder eventName(String eventName){
            this.eventName = eventName;
            return this;
        }

        public CalendarFilterBuilder calendarEventSourceId(Long calendarEventSourceId){
            this.calendarEventSourceId = calendarEventSourceId;
            return this;
        }

        public CalendarFilterBuilder recurring(Boolean recurring){
            this.recurring = recurring;
            return this;
        }

        public CalendarFilterBuilder eventTabName(String eventTabName){
            this.eventTabName = eventTabName;
            return this;
        }

        public CalendarFilterBuilder userStatus(List<Integer> userStatus){
            this.userStatus = userStatus;
            return this;
        }

        public CalendarFilterBuilder teamIds(List<Long> teamIds){
            this.teamIds = teamIds;
            return this;
        }

        public CalendarFilterBuilder isSelectAll(boolean isSelectAll){
            this.isSelectAll = isSelectAll;
            return this;
        }

        public CalendarFilterBuilder typeIds(String typeIds){
            // A blank or null string gives null rather than an empty list. Any other text is
            // converted by StringSplitter.splitToIntegerList.
            this.typeIds = StringUtils.isNotBlank(typeIds) ? StringSplitter.splitToIntegerList(typeIds) : null;
            return this;
        }

        public CalendarFilterBuilder currentYear(String currentYear) {
            this.currentYear = currentYear;
            return this;
        }

        public CalendarFilterBuilder indirectRepoIds(List<Long> indirectRepoIds) {
            this.indirectRepoIds = indirectRepoIds;
            return this;
        }

        /**
         * The Boolean is unboxed into a primitive field, so passing null throws a
         * NullPointerException.
         */
        public CalendarFilterBuilder isLeaveEnabled(Boolean isLeaveEnabled) {
            this.isLeaveEnabled = isLeaveEnabled;
            return this;
        }

        public CalendarFilterBuilder attrEventSrcIds(List<Long> attrEventSrcIds) {
            this.attrEventSrcIds = attrEventSrcIds;
            return this;
        }

        public CalendarFilterBuilder leaveEventSrcIds(List<Long> leaveEventSrcIds) {
            this.leaveEventSrcIds = leaveEventSrcIds;
            return this;
        }

        public CalendarFilterBuilder isPastDated(boolean isPastDated){
            this.isPastDated = isPastDated;
            return this;
        }

        public CalendarFilterBuilder isWithoutApproval(boolean isWithoutApproval){
            this.isWithoutApproval = isWithoutApproval;
            return this;
        }
    }

    /**
     * Pre-fills userIds. The later userIds(...) call still replaces it.
     */
    public static CalendarFilterBuilder init(List<Long> userIds){
        return new CalendarFilterBuilder(userIds);
    }

    public static CalendarFilterBuilder init(){
        return new CalendarFilterBuilder();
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

    public UserVo getLoggedInUser() {
        return loggedInUser;
    }

    public Long getProfileAttributeId() {
        return profileAttributeId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getEventName() {
        return eventName;
    }

    public Long getCalendarEventSourceId() {
        return calendarEventSourceId;
    }

    public Boolean getRecurring() {
        return recurring;
    }

    public String getEventTabName() {
        return eventTabName;
    }

    public List<Integer> getUserStatus() {
        return userStatus;
    }

    public List<Long> getTeamIds() { return teamIds; }

    public boolean getIsSelectAll() { return isSelectAll; }

    public List<Integer> getTypeIds() {
        return typeIds;
    }

    /**
     * Setters let code change a filter after build(). The builder that produced it is not
     * affected.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setLoggedInUser(UserVo loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public void setProfileAttributeId(Long profileAttributeId) {
        this.profileAttributeId = profileAttributeId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCalendarEventSourceId(Long calendarEventSourceId) {
        this.calendarEventSourceId = calendarEventSourceId;
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

    public void setEventTabName(String eventTabName) {
        this.eventTabName = eventTabName;
    }

    public void setUserStatus(List<Integer> userStatus) {
        this.userStatus = userStatus;
    }

    public void setTeamIds(List<Long> teamIds) {
        this.teamIds = teamIds;
    }

    public void setSelectAll(boolean isSelectAll) {
        this.isSelectAll = isSelectAll;
    }

    public void setTypeIds(List<Integer> typeIds) {
        this.typeIds = typeIds;
    }

    public String getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(String currentYear) {
        this.currentYear = currentYear;
    }

    public List<Long> getIndirectRepoIds() {
        return indirectRepoIds;
    }

    public void setIndirectRepoIds(List<Long> indirectRepoIds) {
        this.indirectRepoIds = indirectRepoIds;
    }

    public boolean isLeaveEnabled() {
        return isLeaveEnabled;
    }

    public void setLeaveEnabled(boolean isLeaveEnabled) {
        this.isLeaveEnabled = isLeaveEnabled;
    }

    public List<Long> getAttrEventSrcIds() {
        return attrEventSrcIds;
    }

    public void setAttrEventSrcIds(List<Long> attrEventSrcIds) {
        this.attrEventSrcIds = attrEventSrcIds;
    }

    public List<Long> getLeaveEventSrcIds() {
        return leaveEventSrcIds;
    }

    public void setLeaveEventSrcIds(List<Long> leaveEventSrcIds) {
        this.leaveEventSrcIds = leaveEventSrcIds;
    }

    public boolean isPastDated() {
        return isPastDated;
    }

    public void setPastDated(boolean isPastDated) {
        this.isPastDated = isPastDated;
    }

    public boolean isWithoutApproval() {
        return isWithoutApproval;
    }

    public void setWithoutApproval(boolean isWithoutApproval) {
        this.isWithoutApproval = isWithoutApproval;
    }

}
