/*
 * Pairs an on/off flag for OKR reminders with a frequency string. The no-argument constructor
 * leaves the flag false and the frequency null, and nothing here checks the frequency value.
 */
package com.lantetia.apps.vo.objective;

/**
 * Defines remainder settings information of objective
 *
 */
public class RemainderSettingVo {

	private boolean okrRemindersEnabled;
	
	/**
	 * Stored as plain text, so any string, including null, is accepted.
	 */
	private String okrRemindersFrequency;
	
	public RemainderSettingVo() {
	}

	public RemainderSettingVo(boolean okrRemindersEnabled, String okrRemindersFrequency) {
		this.okrRemindersEnabled = okrRemindersEnabled;
		this.okrRemindersFrequency = okrRemindersFrequency;
	}

	public boolean isOkrRemindersEnabled() {
		return okrRemindersEnabled;
	}

	public void setOkrRemindersEnabled(boolean okrRemindersEnabled) {
		this.okrRemindersEnabled = okrRemindersEnabled;
	}

	public String getOkrRemindersFrequency() {
		return okrRemindersFrequency;
	}

	public void setOkrRemindersFrequency(String okrRemindersFrequency) {
		this.okrRemindersFrequency = okrRemindersFrequency;
	}

}
