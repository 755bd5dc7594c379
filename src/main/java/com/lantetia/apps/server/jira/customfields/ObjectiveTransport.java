/*
 * Holds one objective's data for a Jira custom field, together with the attribute that field is
 * configured to show. An instance is built either from a single string value, which fills only the
 * field named by the selected attribute, or from a full set of objective values plus a visibility
 * flag. The selected attribute then drives both toString and compareTo. toString renders just that
 * one value for display, and compareTo orders transports by that same value.
 */
package com.lantetia.apps.server.jira.customfields;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributesEnum;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class ObjectiveTransport implements OkrTransport {

    private Long id;
    private String title;
    private Long type;
    private Date startDate;
    private Date dueDate;
    private Double progress;
    private Long status;
    private Double confScore;
    private Integer confStatus;
    private Long cycleId;
    private String cycleName;
    private Long cycleStatus;
    /**
     * Attribute key, compared case-insensitively against OkrAttributesEnum values. It chooses the
     * single field that toString shows and compareTo uses.
     */
    private String selectedAttribute;
    /**
     * When false, toString returns an empty string. Only the full constructor sets this flag, so
     * instances from the single-value constructor stay false.
     */
    private boolean visible;

    /**
     * Parses one value into the field that matches the selected attribute and leaves every other
     * field null. Numeric attributes go through NumberUtils, so a null or unparseable value
     * becomes 0; for example, "abc" for ID gives id 0. Dates use the yyyy-MM-dd pattern. A null or
     * unknown attribute matches no branch and sets nothing.
     */
    public ObjectiveTransport(String value, String selectedAttribute) {
        this.selectedAttribute = selectedAttribute;
        if (OkrAttributesEnum.TITLE.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.title = value;
        else if (OkrAttributesEnum.ID.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.id = NumberUtils.toLong(value);
        else if (OkrAttributesEnum.LEVEL.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.type = NumberUtils.toLong(value);
        else if (OkrAttributesEnum.START_DATE.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.startDate = DateFormatter.parse(value, "yyyy-MM-dd");
        else if (OkrAttributesEnum.DUE_DATE.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.dueDate = DateFormatter.parse(value, "yyyy-MM-dd");
        else if (OkrAttributesEnum.PROGRESS.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.progress = NumberUtils.toDouble(value);
        else if (OkrAttributesEnum.STATUS.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.status = NumberUtils.toLong(value);
        else if (OkrAttributesEnum.CYCLE_ID.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.cycleId = NumberUtils.toLong(value);
        else if (OkrAttributesEnum.CYCLE_NAME.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.cycleName = value;
        else if (OkrAttributesEnum.CYCLE_STATUS.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.cycleStatus = NumberUtils.toLong(value);
        else if (OkrAttributesEnum.CONF_STATUS.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.confStatus = NumberUtils.toInt(value);
        else if (OkrAttributesEnum.CONF_SCORE.getAttribute().equalsIgnoreCase(getSelectedAttribute()))
            this.confScore = NumberUtils.toDouble(value);
    }

    /**
     * Copies already loaded objective values straight into the fields. The caller decides
     * visibility. In the parameter order, confStatus comes before confScore.
     */
    public ObjectiveTransport(Long id, String title, Long type, Date startDate, Date dueDate, Double progress, Long status, Integer confStatus, Double confScore, Long cycleId, String cycleName, Long cycleStatus, String selectedAttribute, boolean visible) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.confStatus = confStatus;
        this.confScore = confScore;
        this.progress = progress;
        this.status = status;
        this.cycleId = cycleId;
        this.cycleName = cycleName;
        this.cycleStatus = cycleStatus;
        this.selectedAttribute = selectedAttribute;
        this.visible = visible;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Long getType() {
        return type;
    }

    @Override
    public String getTypeDisplay() {
        return Common.getObjLevelDisplayName(null, type, null);
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public Double getProgress() {
        return progress;
    }

    @Override
    public Long getStatus() {
        return status;
    }


    @Override
    public String getStatusDisplay() {
        return ObjectiveStatusEnum.getStatusLabel(status);
    }

    @Override
    public Double getConfScore() {
        return confScore;
    }

    @Override
    public Integer getConfStatus() {
        return confStatus;
    }

    @Override
    public String getConfStatusDisplay() {
        return ConfidenceStatusEnum.getEnumLabel(confStatus);
    }

    @Override
    public Long getCycleId() {
        return cycleId;
    }

    @Override
    public String getCycleName() {
        return cycleName;
    }

    @Override
    public Long getCycleStatus() {
        return cycleStatus;
    }

    @Override
    public String getCycleStatusDisplay() {
        return ObjectiveCycleStatusEnum.getStatusLabel(cycleStatus);
    }

    @Override
    public String getSelectedAttribute() {
        return selectedAttribute;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Renders only the selected attribute. It returns an empty string when the attribute is not a
     * known enum value or when the objective is not visible.
     */
    @Override
    public String toString() {
        OkrAttributesEnum attribute = OkrAttributesEnum.getEnumObject(getSelectedAttribute());
        if (attribute == null || !isVisible()) return "";
        ApplicationProperties props = ComponentAccessor.getApplicationProperties();
        // Dates are formatted with Jira's day-month-year display format property, which is read
        // again on every call.
        String format = props.getDefaultBackedString("jira.lf.date.dmy");
        switch (attribute) {
            case ID:
                return String.valueOf(id);
            case LEVEL:
                return getTypeDisplay();
            case STATUS:
                // A null status label is replaced by an empty string. The confidence and cycle
                // status labels below are handled the same way.
                return Optional.ofNullable(getStatusDisplay()).orElse("");
            case PROGRESS:
                // Progress gets a percent sign, so 42.5 becomes "42.5%". A null progress gives an
                // empty string.
                return Optional.ofNullable(progress).map(val -> String.valueOf(val) + "%").orElse("");
            case START_DATE:
                return DateFormatter.formatDate(startDate, format);
            case DUE_DATE:
                return DateFormatter.formatDate(dueDate, format);
            case CONF_STATUS:
                return Optional.ofNullable(getConfStatusDisplay()).orElse("");
            case CONF_SCORE:
                return Optional.ofNullable(confScore).map(String::valueOf).orElse("");
            case CYCLE_ID:
                return String.valueOf(cycleId);
            case CYCLE_NAME:
                return Optional.ofNullable(cycleName).orElse("");
            case CYCLE_STATUS:
                return Optional.ofNullable(getCycleStatusDisplay()).orElse("");
            // Any attribute without its own case, including TITLE, falls back to the title. The
            // title may be null.
            default:
                return title;
        }
    }

    /**
     * Orders by the value that this object's selected attribute names; the other transport's
     * attribute is never consulted. If either side's value is null, or the attribute is unknown,
     * the pair counts as equal. For example, progress 10.0 against null returns 0.
     */
    @Override
    public int compareTo(OkrTransport o) {
        OkrAttributesEnum attribute = OkrAttributesEnum.getEnumObject(getSelectedAttribute());
        if (attribute == null) return 0;
        switch (attribute) {
            case ID:
                return (getId() != null && o.getId() != null) ? getId().compareTo(o.getId()) : 0;
            case LEVEL:
                return (getType() != null && o.getType() != null) ? getType().compareTo(o.getType()) : 0;
            case STATUS:
                return (getStatus() != null && o.getStatus() != null) ? getStatus().compareTo(o.getStatus()) : 0;
            case PROGRESS:
                return (getProgress() != null && o.getProgress() != null) ? getProgress().compareTo(o.getProgress()) : 0;
            case START_DATE:
                return (getStartDate() != null && o.getStartDate() != null) ? getStartDate().compareTo(o.getStartDate()) : 0;
            case DUE_DATE:
                return (getDueDate() != null && o.getDueDate() != null) ? getDueDate().compareTo(o.getDueDate()) : 0;
            case CONF_STATUS:
                return (getConfStatus() != null && o.getConfStatus() != null) ? getConfStatus().compareTo(o.getConfStatus()) : 0;
            case CONF_SCORE:
                return (getConfScore() != null && o.getConfScore() != null) ? getConfScore().compareTo(o.getConfScore()) : 0;
            case CYCLE_ID:
                return (getCycleId() != null && o.getCycleId() != null) ? getCycleId().compareTo(o.getCycleId()) : 0;
            case CYCLE_NAME:
                return (getCycleName() != null && o.getCycleName() != null) ? getCycleName().compareTo(o.getCycleName()) : 0;
            case CYCLE_STATUS:
                return (getCycleStatus() != null && o.getCycleStatus() != null) ? getCycleStatus().compareTo(o.getCycleStatus()) : 0;
            default:
                // The default case, which includes TITLE, compares titles with String.compareTo,
                // which is case-sensitive.
                return (getTitle() != null && o.getTitle() != null) ? getTitle().compareTo(o.getTitle()) : 0;
        }
    }
}
