/*
 * Holds a progress reading: percent complete, a confidence status and a confidence score. Equality
 * and hashing cover all three fields, and each may be null.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;

import javax.xml.bind.annotation.XmlElement;

public class ProgressBean {
    @XmlElement
    private Double percent;
    @XmlElement
    private IdNameBean confidenceStatus;
    @XmlElement
    private Double confidenceScore;

    /**
     * The only constructor, so percent and confidence status are fixed once the bean is built;
     * only the score has a setter.
     */
    public ProgressBean(Double percent, IdNameBean confidenceStatus, Double confidenceScore) {
        this.percent = percent;
        this.confidenceStatus = confidenceStatus;
        this.confidenceScore = confidenceScore;
    }

    /**
     * Combines the score, status and percent in that order with multiplier 31, and a null field
     * adds 0. Example: with all three null, 1 becomes 31, then 961, then 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((confidenceScore == null) ? 0 : confidenceScore.hashCode());
        result = prime * result + ((confidenceStatus == null) ? 0 : confidenceStatus.hashCode());
        result = prime * result + ((percent == null) ? 0 : percent.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a ProgressBean.
     * Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProgressBean other = (ProgressBean) obj;
        if (confidenceScore == null) {
            if (other.confidenceScore != null)
                return false;
        } else if (!confidenceScore.equals(other.confidenceScore))
            return false;
        if (confidenceStatus == null) {
            if (other.confidenceStatus != null)
                return false;
        } else if (!confidenceStatus.equals(other.confidenceStatus))
            return false;
        if (percent == null) {
            if (other.percent != null)
                return false;
        } else if (!percent.equals(other.percent))
            return false;
        return true;
    }

    public Double getPercent() {
        return percent;
    }

    public IdNameBean getConfidenceStatus() {
        return confidenceStatus;
    }

    public Double getConfidenceScore() {
        return confidenceScore;
    }

    /**
     * Changing the score changes hashCode, so a bean should not be mutated while it is held in a
     * hash-based set or used as a map key.
     */
    public void setConfidenceScore(Double confidenceScore) {
        this.confidenceScore = confidenceScore;
    }


}
