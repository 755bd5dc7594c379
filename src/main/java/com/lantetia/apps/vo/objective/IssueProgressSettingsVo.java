/*
 * Holds progress calculation settings for an issue in three ProgressCalcSetting slots: sub-tasks,
 * linked issues and self. correctSettings normalizes them so every slot a caller reads is
 * non-null, except linkedIssues for non-epics. An enabled linked-issues setting, or else an
 * enabled sub-tasks setting, becomes the self setting, and self always ends enabled. Jackson omits
 * null slots when serializing.
 */
package com.lantetia.apps.vo.objective;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueProgressSettingsVo {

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
	 * Precedence traced: for a non-epic with enabled subTasks, self becomes that same instance and
	 * linkedIssues becomes null. For an epic with subTasks disabled and linkedIssues enabled,
	 * subTasks is reset to a default and self becomes linkedIssues. With neither enabled, self
	 * keeps its incoming value, or gets a default if it was null.
	 */
	public void correctSettings(boolean isEpic) {
		if (getSubTasks() != null) {
			if (getSubTasks().isEnabled()) {
				getSubTasks().correctCustomFields();
				// For an epic this points linkedIssues at the subTasks instance, so the epic
				// branch below finds it enabled and re-points self at it; all three slots then
				// share one object.
				setLinkedIssues((isEpic)?getSubTasks():null);				
				setSelf(getSubTasks());
			} else {
				// A disabled sub-task setting is discarded and replaced by defaults, losing any
				// types or field ids it held.
				setSubTasks(new ProgressCalcSetting());
			}
		} else {
			setSubTasks(new ProgressCalcSetting());
		}
		// Correct linked issues
		if (isEpic) {
			if (getLinkedIssues() != null) {
				if (getLinkedIssues().isEnabled()) {
					getLinkedIssues().correctCustomFields();	
					setSelf(getLinkedIssues());
				} else {
					setLinkedIssues(new ProgressCalcSetting());
				}
			} else {
				setLinkedIssues(new ProgressCalcSetting());
			}
		} else {
			// Non-epics never keep a linked-issues setting, so NON_NULL leaves it out of the JSON.
			setLinkedIssues(null);
		}
		// Correct self calc settings
		if (getSelf() != null) {
			getSelf().correctCustomFields();
		} else {			
			setSelf(new ProgressCalcSetting());
		}
		// Runs after every branch. When self is shared with subTasks or linkedIssues, that
		// instance was already enabled, so only a separate self object actually changes here.
		getSelf().setEnabled(true);
	}

	/**
	 * Combines the three slots with null-safe hashes, matching the fields compared in equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((linkedIssues == null) ? 0 : linkedIssues.hashCode());
		result = prime * result + ((self == null) ? 0 : self.hashCode());
		result = prime * result + ((subTasks == null) ? 0 : subTasks.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IssueProgressSettingsVo other = (IssueProgressSettingsVo) obj;
		if (linkedIssues == null) {
			if (other.linkedIssues != null)
				return false;
		} else if (!linkedIssues.equals(other.linkedIssues))
			return false;
		if (self == null) {
			if (other.self != null)
				return false;
		} else if (!self.equals(other.self))
			return false;
		if (subTasks == null) {
			if (other.subTasks != null)
				return false;
		} else if (!subTasks.equals(other.subTasks))
			return false;
		return true;
	}

	/**
	 * One calculation rule: how progress is measured (by resolution or a custom field) and how
	 * items are weighted (equally or by a custom field), plus a default weight.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class ProgressCalcSetting {

		public static final int PROGRESS_TYPE_RESOLUTION = 1;
		public static final int PROGRESS_TYPE_CUSTOM_FIELD = 2;

		public static final int WEIGHTAGE_TYPE_EQUAL = 1;
		public static final int WEIGHTAGE_TYPE_CUSTOM_FIELD = 2;

		private boolean enabled;

		private int progressType;
		private long progressCustomFldId;

		private int weightageType;
		private long weightageCustomFldId;

		private double defaultWeightage;

		/**
		 * Defaults are resolution progress, equal weighting and weight 5.0, with enabled false and
		 * both field ids 0.
		 */
		public ProgressCalcSetting() {
			progressType = PROGRESS_TYPE_RESOLUTION;
			weightageType = WEIGHTAGE_TYPE_EQUAL;
			defaultWeightage = 5.0;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Zeroes an id only when its type equals the resolution or equal constant. Any other type
		 * value, including ones outside 1 and 2, leaves the stored id untouched.
		 */
		public void correctCustomFields() {
			if (PROGRESS_TYPE_RESOLUTION == progressType) {
				progressCustomFldId = 0;
			}
			if (WEIGHTAGE_TYPE_EQUAL == weightageType) {
				weightageCustomFldId = 0;
			}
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

		public long getProgressCustomFldId() {
			// Hides the stored id unless the type is custom-field. For example, progressType 1
			// with a stored id of 42 returns 0, while equals, hashCode and toString still see 42.
			return ((PROGRESS_TYPE_CUSTOM_FIELD == progressType) ? progressCustomFldId : 0);
		}

		public void setProgressCustomFldId(long progressCustomFldId) {
			this.progressCustomFldId = progressCustomFldId;
		}

		public int getWeightageType() {
			return weightageType;
		}

		public void setWeightageType(int weightageType) {
			this.weightageType = weightageType;
		}

		public long getWeightageCustomFldId() {
			// Same masking as getProgressCustomFldId, keyed on the weightage type.
			return ((WEIGHTAGE_TYPE_CUSTOM_FIELD == weightageType) ? weightageCustomFldId : 0);
		}

		public void setWeightageCustomFldId(long weightageCustomFldId) {
			this.weightageCustomFldId = weightageCustomFldId;
		}

		public double getDefaultWeightage() {
			return defaultWeightage;
		}

		public void setDefaultWeightage(double defaultWeightage) {
			this.defaultWeightage = defaultWeightage;
		}

		/**
		 * Uses the same six raw fields as equals. doubleToLongBits makes NaN equal to itself and
		 * 0.0 differ from -0.0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			temp = Double.doubleToLongBits(defaultWeightage);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			result = prime * result + (enabled ? 1231 : 1237);
			result = prime * result + (int) (progressCustomFldId ^ (progressCustomFldId >>> 32));
			result = prime * result + progressType;
			result = prime * result + (int) (weightageCustomFldId ^ (weightageCustomFldId >>> 32));
			result = prime * result + weightageType;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProgressCalcSetting other = (ProgressCalcSetting) obj;
			if (Double.doubleToLongBits(defaultWeightage) != Double.doubleToLongBits(other.defaultWeightage))
				return false;
			if (enabled != other.enabled)
				return false;
			if (progressCustomFldId != other.progressCustomFldId)
				return false;
			if (progressType != other.progressType)
				return false;
			if (weightageCustomFldId != other.weightageCustomFldId)
				return false;
			if (weightageType != other.weightageType)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "ProgressCalcSetting [enabled=" + enabled + ", progressType=" + progressType
					+ ", progressCustomFldId=" + progressCustomFldId + ", weightageType=" + weightageType
					+ ", weightageCustomFldId=" + weightageCustomFldId + ", defaultWeightage=" + defaultWeightage
					+ "]";
		}

	}

	@Override
	public String toString() {
		return "IssueProgressSettingsVo [subTasks=" + subTasks + ", linkedIssues=" + linkedIssues + ", self=" + self
				+ "]";
	}
}
