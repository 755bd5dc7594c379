/*
 * Describes one page of a distribution's users as an XML element named distributionUsers: the
 * distribution's id, name and description, a details link, the paging window and the page's
 * entries. startAt and maxResults are nullable, but total is a primitive int. An unset total is
 * therefore marshalled as 0, and a page whose total was never set cannot be told apart from an
 * empty one. Nothing here ties results to the paging numbers.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of the users of a distribution.
 */
@XmlRootElement(name = "distributionUsers")
public class DistributionUserBean {

    @XmlElement
    private Long distributionId;

    @XmlElement
    private String distributionName;

    @XmlElement
    private String distributionDescription;

    /**
     * Marshalled under the element name getDistributionDetailsUrl, which its accessors prefix
     * again as getGetDistributionDetailsUrl and setGetDistributionDetailsUrl.
     */
    @XmlElement
    private String getDistributionDetailsUrl;

    @XmlElement
    private Integer startAt;

    @XmlElement
    private Integer maxResults;

    /**
     * For example, a page with startAt 0, maxResults 50 and total 120 reports 120 users while
     * results holds only whatever entries the caller set; this class never compares total with
     * results.size().
     */
    @XmlElement
    private int total;

    @XmlElement
    private List<DistributionUserDetailsBean> results;

    public DistributionUserBean() {
    }

    public Long getDistributionId() {
        return distributionId;
    }

    public void setDistributionId(Long distributionId) {
        this.distributionId = distributionId;
    }

    public String getDistributionName() {
        return distributionName;
    }

    public void setDistributionName(String distributionName) {
        this.distributionName = distributionName;
    }

    public String getDistributionDescription() {
        return distributionDescription;
    }

    public void setDistributionDescription(String distributionDescription) {
        this.distributionDescription = distributionDescription;
    }

    public String getGetDistributionDetailsUrl() {
        return getDistributionDetailsUrl;
    }

    public void setGetDistributionDetailsUrl(String getDistributionDetailsUrl) {
        this.getDistributionDetailsUrl = getDistributionDetailsUrl;
    }

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<DistributionUserDetailsBean> getResults() {
        return results;
    }

    public void setResults(List<DistributionUserDetailsBean> results) {
        this.results = results;
    }
}
