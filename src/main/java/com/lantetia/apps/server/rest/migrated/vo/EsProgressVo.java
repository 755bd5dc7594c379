/*
 * Value object carrying one progress and weightage configuration, mapped to and from JSON by
 * Jackson, with plain getters and setters. The flags say whether default progress and equal
 * weightage apply. The progress and weightage values are kept as strings.
 */
package com.lantetia.apps.server.rest.migrated.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EsProgressVo {

	int setting;
	
	@JsonProperty("isDefaultProgress")
	boolean isDefaultProgress;
	String progress;
	
	@JsonProperty("isEqualWeightage")
	boolean isEqualWeightage;
	String weightage;
	String defaultWeightage;
	
	@Override
	public String toString() {
		// The label reads "EsProgress", not the class name.
		return "EsProgress [setting=" + setting + ", isDefaultProgress=" + isDefaultProgress + ", progress="
				+ progress + ", isEqualWeightage=" + isEqualWeightage + ", weightage=" + weightage
				+ ", defaultWeightage=" + defaultWeightage + "]";
	}
	public int getSetting() {
		return setting;
	}
	public void setSetting(int setting) {
		this.setting = setting;
	}
	public boolean isDefaultProgress() {
		return isDefaultProgress;
	}
	public void setDefaultProgress(boolean isDefaultProgress) {
		this.isDefaultProgress = isDefaultProgress;
	}
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
	public boolean isEqualWeightage() {
		return isEqualWeightage;
	}
	public void setEqualWeightage(boolean isEqualWeightage) {
		this.isEqualWeightage = isEqualWeightage;
	}
	public String getWeightage() {
		return weightage;
	}
	public void setWeightage(String weightage) {
		this.weightage = weightage;
	}
	public String getDefaultWeightage() {
		return defaultWeightage;
	}
	public void setDefaultWeightage(String defaultWeightage) {
		this.defaultWeightage = defaultWeightage;
	}
}
