/*
 * Represents a confidence status — name, colour code, type, company and an integer score range —
 * as a value object implementing ConfidenceStatus on top of AuditableVo. It can be made two ways:
 * the public no-arg constructor followed by setters, or the fluent builder from init(). Both
 * constructors run AuditableVo's no-arg constructor. Unlike the builder-only classes nearby, the
 * result stays mutable through the setters. Neither path checks that the score bounds are set or
 * ordered.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.vo.AuditableVo;

public class ConfidenceStatusVo extends AuditableVo implements ConfidenceStatus {

    /**
     * These are key strings naming the matching properties in UI-facing parameters; they are not
     * read anywhere in this class.
     */
    public static final String UI_PARAM_NAME = "name";
    public static final String UI_PARAM_COLOR_CODE = "colorCode";
    public static final String UI_PARAM_SCORE_RANGE_FROM = "scoreRangeFrom";
    public static final String UI_PARAM_SCORE_RANGE_TO = "scoreRangeTo";

    /**
     * A fixed serialVersionUID of 1 keeps the serialized form compatible only while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private Long id;

    private String name;
    private String colorCode;
    private Integer confStatusType;
    private Long companyId;
    /**
     * The bounds are boxed Integers, so either can be null; nothing here makes sure that
     * scoreRangeFrom is at most scoreRangeTo.
     */
    private Integer scoreRangeFrom;
    private Integer scoreRangeTo;

    /**
     * The public no-arg constructor leaves every field null, so values must be set through the
     * setters afterwards.
     */
    public ConfidenceStatusVo() {
        super();
    }

    /**
     * This copies the builder's values once. Later builder calls do not change the built object,
     * but its own setters still can.
     */
    private ConfidenceStatusVo(ConfidenceStatusVoBuilder builder) {

        this.id = builder.id;
        this.name = builder.name;
        this.colorCode = builder.colorCode;
        this.confStatusType = builder.confStatusType;
        this.companyId = builder.companyId;
        this.scoreRangeFrom = builder.scoreRangeFrom;
        this.scoreRangeTo = builder.scoreRangeTo;
    }

    /**
     * Builder
     */
    public static class ConfidenceStatusVoBuilder {

        private Long id;
        private String name;
        private String colorCode;
        private Integer confStatusType;
        private Long companyId;
        private Integer scoreRangeFrom;
        private Integer scoreRangeTo;

        /**
         * The private builder constructor makes init() the only way to start a builder.
         */
        private ConfidenceStatusVoBuilder() {

        }

        /**
         * Each builder method returns the same builder for chaining; if a property is set twice,
         * the last value wins.
         */
        public ConfidenceStatusVoBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ConfidenceStatusVoBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ConfidenceStatusVoBuilder colorCode(String colorCode) {
            this.colorCode = colorCode;
            return this;
        }

        public ConfidenceStatusVoBuilder confStatusType(Integer confStatusType) {
            this.confStatusType = confStatusType;
            return this;
        }

        public ConfidenceStatusVoBuilder companyId(Long companyId) {
            this.companyId = companyId;
            return this;
        }

        public ConfidenceStatusVoBuilder scoreRangeFrom(Integer scoreRangeFrom) {
            this.scoreRangeFrom = scoreRangeFrom;
            return this;
        }

        public ConfidenceStatusVoBuilder scoreRangeTo(Integer scoreRangeTo) {
            this.scoreRangeTo = scoreRangeTo;
            return this;
        }

        public ConfidenceStatusVo build() {
            return new ConfidenceStatusVo(this);
        }

    }

    /**
     * Returns a fresh builder with every property null.
     */
    public static ConfidenceStatusVoBuilder init() {
        return new ConfidenceStatusVoBuilder();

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
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getColorCode() {
        return colorCode;
    }

    @Override
    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Override
    public Integer getConfStatusType() {
        return confStatusType;
    }

    @Override
    public void setConfStatusType(Integer confStatusType) {
        this.confStatusType = confStatusType;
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
    public Integer getScoreRangeFrom() {
        return scoreRangeFrom;
    }

    @Override
    public void setScoreRangeFrom(Integer scoreRangeFrom) {
        this.scoreRangeFrom = scoreRangeFrom;
    }

    @Override
    public Integer getScoreRangeTo() {
        return scoreRangeTo;
    }

    @Override
    public void setScoreRangeTo(Integer scoreRangeTo) {
        this.scoreRangeTo = scoreRangeTo;
    }

    /**
     * This static accessor returns the serialVersionUID constant, which is 1.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

}
