/*
 * JAXB bean for one page of results of any element type T. startAt is where the page starts,
 * maxResults is the page size, total is the count across all pages, and results is the page
 * itself. The four-argument constructor sets only these four; dateFormat and dateTimeFormat stay
 * null until their setters are called.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of results: where it starts, its size, the total and the results.
 */
@XmlRootElement(name = "searchResults")
public class SearchResultsBean<T> {

    @XmlElement
    private int startAt;

    @XmlElement
    private int maxResults;

    @XmlElement
    private int total;

    @XmlElement
    private List<T> results;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public SearchResultsBean() {
    }

    /**
     * The results list is stored as given, not copied, so later changes to it by the caller show
     * in this bean.
     */
    public SearchResultsBean(int startAt, int maxResults, int total, List<T> results) {
        this.startAt = startAt;
        this.maxResults = maxResults;
        this.total = total;
        this.results = results;
    }

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
