package com.lantetia.apps.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum FormSettingsEnum {
	/**
	 * The key is stored separately from the constant name. Renaming a constant therefore keeps its
	 * JSON and lookup form unless the key string is changed too.
	 */
	INCLUDE_OBJECTIVES("INCLUDE_OBJECTIVES", "com.lantetia.apps.form.settings.include.objectives.title", "com.lantetia.apps.form.settings.include.objectives.desc"),
	SHOW_FEEDBACK_TAB("SHOW_FEEDBACK_TAB", "com.lantetia.apps.form.settings.show.feedback.tab.title", "com.lantetia.apps.form.settings.show.feedback.tab.desc"),
	
	SHOW_ISSUES_TAB("SHOW_ISSUES_TAB", "com.lantetia.apps.form.settings.show.issues.tab.title", "com.lantetia.apps.form.settings.show.issues.tab.desc"),
	SHOW_NOTES_TAB("SHOW_NOTES_TAB", "com.lantetia.apps.form.settings.show.notes.tab.title", "com.lantetia.apps.form.settings.show.notes.tab.desc");

	private String key;
	private String titleKey;
	private String descKey;
	private FormSettingsEnum(String key, String titleKey, String descKey) {
		this.key = key;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}
	@JsonValue
	public String getKey() {
		return key;
	}
	public String getTitleKey() {
		return titleKey;
	}
	public String getDescKey() {
		return descKey;
	}
	private static final Map<String, FormSettingsEnum> enumMap;
	
	static {
		enumMap = new HashMap<String, FormSettingsEnum>();
		for(FormSettingsEnum objEnum: FormSettingsEnum.values()){
			enumMap.put(objEnum.getKey(), objEnum);
		}
	}
	public static String getTitleKey(String key){
		String label = null;
		FormSettingsEnum formSection = enumMap.get(key);
		if(formSection!=null){
			label = formSection.titleKey;
		}
		return label;
	}
	/**
	 * Matching is exact and case-sensitive, so "show_notes_tab" or null returns null.
	 */
	public static String getDescKey(String key){
		String label = null;
		FormSettingsEnum formSection = enumMap.get(key);
		if(formSection!=null){
			label = formSection.descKey;
		}
		return label;
	}
	@JsonCreator
	public static FormSettingsEnum getForKey(String key) {
		return enumMap.get(key);
	}
	
	
	
}
