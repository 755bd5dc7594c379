/*
 * Groups a distribution's name with its list of form tabs.
 */
package com.lantetia.apps.vo;

import java.util.List;

public class TabVo {
	
	private String distributionName;
	
	private List<FormTabVo> tabs;

	public String getDistributionName() {
		return distributionName;
	}

	public void setDistributionName(String distributionName) {
		this.distributionName = distributionName;
	}

	public List<FormTabVo> getTabs() {
		return tabs;
	}

	public void setTabs(List<FormTabVo> tabs) {
		this.tabs = tabs;
	}

}
