/*
 * Bundles one page of Objective entities with a table of string rows and a map from string keys to
 * DateRange values. It has no logic beyond getters and setters, so keeping the three parts
 * consistent is left to the code that fills it.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.util.DateRange;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

public class OkrProgressReportVo {

	private Page<Objective> page;
	
	/**
	 * Each inner list is one row of string cells.
	 */
	private List<List<String>> data;

	private Map<String, DateRange> rangeMap;

	/**
	 * @return the page
	 */
	public Page<Objective> getPage() {
		return page;
	}

	/**
	 * @param page the page to set
	 */
	public void setPage(Page<Objective> page) {
		this.page = page;
	}

	public List<List<String>> getData() {
		return data;
	}

	public void setData(List<List<String>> data) {
		this.data = data;
	}

	public Map<String, DateRange> getRangeMap() {
		return rangeMap;
	}

	public void setRangeMap(Map<String, DateRange> rangeMap) {
		this.rangeMap = rangeMap;
	}

}
