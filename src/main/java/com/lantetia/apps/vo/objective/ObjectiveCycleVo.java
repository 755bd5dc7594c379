/*
 * Holds one objective cycle as a mutable bean that implements the ObjectiveCycle interface and
 * inherits its audit fields from AuditableVo, so it can be passed anywhere an ObjectiveCycle is
 * expected and serialized to JSON. An instance can be built in four ways: the two public
 * constructors, the nested builder reached through init(), or populate(), which copies the fields
 * of any other ObjectiveCycle. The display date getters derive their text from the stored start
 * and due dates on each call, so those strings follow any later change to the dates.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * View model for ObjectiveCycle entity.
 */
public class ObjectiveCycleVo extends AuditableVo implements ObjectiveCycle {

    /**
     * Kept fixed so that serialized instances stay readable across builds as long as the field
     * layout is compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each key's value is the exact name of the matching field below, so lookups by these keys
     * line up with the bean property names.
     */
    public static final String UI_PARAM_TITLE = "title";
    public static final String UI_PARAM_START_DATE = "startDate";
    public static final String UI_PARAM_DUE_DATE = "dueDate";
    public static final String UI_PARAM_GRADING_TYPE = "gradingType";
    public static final String UI_PARAM_GRADING_SETTING = "gradingSetting";

    private Long id;
    private Long companyId;
    private String title;
    private Long status;
    private Boolean isDeleted;
    private String duration;
    private Long gradingType;
    private String gradingSetting;
    /**
     * Jackson writes and reads this date as four-digit year, month and day joined by hyphens, with
     * no time part, so any time of day on the Date is dropped when serialized.
     */
    @JsonFormat(pattern="yyyy-MM-dd")
    private Date startDate;
    @JsonFormat(pattern="yyyy-MM-dd")
    private Date dueDate;
    private String message;
    /**
     * Only the setter writes this flag; the constructors, the builder and populate() all leave it
     * null.
     */
    private Boolean isGradingTypeEditAllowed;
    private String displayStartDate;
    private String displayDueDate;

    /**
     * populate() starts from this constructor, and Jackson needs a no-argument constructor to
     * deserialize the bean when no creator is annotated.
     */
    public ObjectiveCycleVo() {}

    /**
     * Calls the no-argument AuditableVo constructor, so the audit fields get whatever that
     * constructor gives them.
     */
    public ObjectiveCycleVo(Long id, Long companyId, String title, Long status, Boolean isDeleted, String duration, Long gradingType,
                            String gradingSetting, Date startDate, Date dueDate, String message) {
        super();
        this.id = id;
        this.companyId = companyId;
        this.title = title;
        this.status = status;
        this.isDeleted = isDeleted;
        this.duration = duration;
        this.gradingType = gradingType;
        this.gradingSetting = gradingSetting;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.message = message;
    }

    /**
     * Fills the audit fields through AuditableVo but takes no companyId, so that field stays null
     * until setCompanyId is called.
     */
    public ObjectiveCycleVo(Long id, String title, Long status, Boolean isDeleted, String duration, Long gradingType,
                            String gradingSetting, Date startDate, Date dueDate, String message, String createdBy, Date created, String modifiedBy, Date modified) {
        super(createdBy, created, modifiedBy, modified);
        this.id = id;
        this.title = title;
        this.status = status;
        this.isDeleted = isDeleted;
        this.duration = duration;
        this.gradingType = gradingType;
        this.gradingSetting = gradingSetting;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.message = message;
    }

    /**
     * Runs the implicit no-argument AuditableVo constructor, so a built instance carries no audit
     * values from the builder.
     */
    private ObjectiveCycleVo(ObjectiveCycleVoBuilder builder) {
        this.id = builder.id;
        this.companyId = builder.companyId;
        this.title = builder.title;
        this.status = builder.status;
        this.isDeleted = builder.isDeleted;
        this.duration = builder.duration;
        this.gradingType = builder.gradingType;
        this.gradingSetting = builder.gradingSetting;
        this.startDate = builder.startDate;
        this.dueDate = builder.dueDate;
        this.message = builder.message;
    }

    /**
     * Each setter stores one value and returns the same builder, so calls can be chained; calling
     * a setter twice keeps the last value, and any field never set stays null.
     */
    public static class ObjectiveCycleVoBuilder {
        private Long id;
        private Long companyId;
        private String title;
        private Long status;
        private Boolean isDeleted;
        private String duration;
        private Long gradingType;
        private String gradingSetting;
        private Date startDate;
        private Date dueDate;
        private String message;

        /**
         * Private, so outside code can get a builder only through ObjectiveCycleVo.init().
         */
        private ObjectiveCycleVoBuilder() { }

        public ObjectiveCycleVoBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ObjectiveCycleVoBuilder companyId(Long companyId) {
            this.companyId = companyId;
            return this;
        }

        public ObjectiveCycleVoBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ObjectiveCycleVoBuilder status(Long status) {
            this.status = status;
            return this;
        }

        public ObjectiveCycleVoBuilder isDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
            return this;
        }

        public ObjectiveCycleVoBuilder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public ObjectiveCycleVoBuilder gradingType(Long gradingType) {
            this.gradingType = gradingType;
            return this;
        }

        public ObjectiveCycleVoBuilder gradingSetting(String gradingSetting) {
            this.gradingSetting = gradingSetting;
            return this;
        }

        public ObjectiveCycleVoBuilder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public ObjectiveCycleVoBuilder dueDate(Date dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public ObjectiveCycleVoBuilder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several VOs; changing the builder afterwards does not alter VOs already built.
         */
        public ObjectiveCycleVo build() {
            return new ObjectiveCycleVo(this);
        }
    }

    /**
     * For example, init().id(5L).title("Q1").build() returns a VO with id 5 and title "Q1" and
     * every other field null.
     */
    public static ObjectiveCycleVo.ObjectiveCycleVoBuilder init() {
        return new ObjectiveCycleVo.ObjectiveCycleVoBuilder();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Long getStatus() {
        return status;
    }

    @Override
    public void setStatus(Long status) {
        this.status = status;
    }

    /**
     * Returns the boxed value, which can be null; unboxing it directly in a condition would throw
     * a NullPointerException.
     */
    @Override
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    @Override
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public String getDuration() {
        return duration;
    }

    @Override
    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public Long getGradingType() {
        return gradingType;
    }

    @Override
    public void setGradingType(Long gradingType) {
        this.gradingType = gradingType;
    }

    @Override
    public String getGradingSetting() {
        return gradingSetting;
    }

    @Override
    public void setGradingSetting(String gradingSetting) {
        this.gradingSetting = gradingSetting;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Copies the eleven interface fields one setter at a time and leaves the audit fields and the
     * grading edit flag at their defaults; the dates are assigned exactly as the source getters
     * return them.
     */
    public static ObjectiveCycleVo populate(ObjectiveCycle objectiveCycle) {
        ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo();
        // A null source yields an empty VO with every field null rather than null itself, so
        // callers can always dereference the result.
        if (objectiveCycle != null) {
            objectiveCycleVo.setId(objectiveCycle.getId());
            objectiveCycleVo.setCompanyId(objectiveCycle.getCompanyId());
            objectiveCycleVo.setTitle(objectiveCycle.getTitle());
            objectiveCycleVo.setDuration(objectiveCycle.getDuration());
            objectiveCycleVo.setStatus(objectiveCycle.getStatus());
            objectiveCycleVo.setIsDeleted(objectiveCycle.getIsDeleted());
            objectiveCycleVo.setGradingSetting(objectiveCycle.getGradingSetting());
            objectiveCycleVo.setGradingType(objectiveCycle.getGradingType());
            objectiveCycleVo.setStartDate(objectiveCycle.getStartDate());
            objectiveCycleVo.setDueDate(objectiveCycle.getDueDate());
            objectiveCycleVo.setMessage(objectiveCycle.getMessage());
        }
        return objectiveCycleVo;
    }

    /**
     * Read by code that decides whether the grading type may still be changed; null means no one
     * has set it.
     */
    @Override
    public Boolean getIsGradingTypeEditAllowed() {
        return this.isGradingTypeEditAllowed;
    }

    @Override
    public void setIsGradingTypeEditAllowed(Boolean isAllowed) {
        this.isGradingTypeEditAllowed = isAllowed;
    }

    /**
     * Formats startDate through DateFormatter on every call instead of returning the stored
     * display string, so after setStartDate the next call reflects the new date.
     */
    @Override
    public String getDisplayStartDate() {
        return DateFormatter.formatDate(getStartDate(), false);
    }
    @Override
    public void setDisplayStartDate(String startDate) {
        this.displayStartDate = startDate;
    }

    @Override
    public String getDisplayDueDate() {
        // Like getDisplayStartDate, this derives its text from dueDate on each call, passing the
        // same false flag to DateFormatter.
        return DateFormatter.formatDate(getDueDate(), false);
    }
    @Override
    public void setDisplayDueDate(String dueDate) {
        this.displayDueDate = dueDate;
    }
}
