/*
 * Groups the progress-calculation settings for three sources: sub-tasks, linked issues, and the
 * item itself. Each source is a ProgressCalcSetting. Because of NON_NULL, a source left null is
 * left out of the JSON entirely.
 */
package com.lantetia.apps.server.rest.migrated.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProgressSettingsVo {

	ProgressCalcSetting subTasks;
	ProgressCalcSetting linkedIssues;
	ProgressCalcSetting self;
	
	public ProgressCalcSetting getSubTasks() {
		return subTasks;
	}
	public void setSubTasks(ProgressCalcSetting subTasks) {
		this.subTasks = subTasks;
	}
	public ProgressCalcSetting getLinkedIssues() {
		return linkedIssues;
	}
	public void setLinkedIssues(ProgressCalcSetting linkedIssues) {
		this.linkedIssues = linkedIssues;
	}
	public ProgressCalcSetting getSelf() {
		return self;
	}
	public void setSelf(ProgressCalcSetting self) {
		this.self = self;
	}
	
	
	
	/**
	 * One source's rule: whether it is on, where its progress comes from, and how it is weighted.
	 * The type fields hold the code constants declared below.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class ProgressCalcSetting{
		/**
		 * The default progressType of 0 matches neither of these codes, so it must be set for the
		 * setting to name a source.
		 */
		public static final int PROGRESS_TYPE_RESOLUTION = 1;
		public static final int PROGRESS_TYPE_CUSTOM_FIELD = 2; 
		
		public static final int WEIGHTAGE_TYPE_EQUAL = 1;
		public static final int WEIGHTAGE_TYPE_CUSTOM_FIELD = 2; 
		
		
		private boolean enabled;
		private int progressType;
		/**
		 * Custom field ids and the default weightage are strings that start as "0". They are
		 * therefore written to JSON unless explicitly set to null.
		 */
		private String progressCustomFldId = "0";
		/**
		 * Boxed so it can stay null, and a null value is left out of the JSON.
		 */
		private Integer weightageType;
		private String weightageCustomFldId = "0";
		private String defaultWeightage = "0";

		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public int getProgressType() {
			return progressType;
		}
		public void setProgressType(int progressType) {
			this.progressType = progressType;
		}
		public String getProgressCustomFldId() {
			return progressCustomFldId;
		}
		public void setProgressCustomFldId(String progressCustomFldId) {
			this.progressCustomFldId = progressCustomFldId;
		}
		public Integer getWeightageType() {
			return weightageType;
		}
		public void setWeightageType(Integer weightageType) {
			this.weightageType = weightageType;
		}
		public String getWeightageCustomFldId() {
			return weightageCustomFldId;
		}
		public void setWeightageCustomFldId(String weightageCustomFldId) {
			this.weightageCustomFldId = weightageCustomFldId;
		}
		public String getDefaultWeightage() {
			return defaultWeightage;
		}
		public void setDefaultWeightage(String defaultWeightage) {
			this.defaultWeightage = defaultWeightage;
		}
	}
}
