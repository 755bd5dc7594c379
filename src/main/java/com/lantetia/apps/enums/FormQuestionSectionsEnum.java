package com.lantetia.apps.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum FormQuestionSectionsEnum {
	ABOUT_AND_MANAGER(1, "com.lantetia.apps.form.section.about.and.manager.title", "com.lantetia.apps.form.section.about.and.manager.desc"),
	ABOUT_ONLY(2, "com.lantetia.apps.form.section.about.only.title", "com.lantetia.apps.form.section.about.only.desc"),
	MANAGER_ONLY(3, "com.lantetia.apps.form.section.manager.only.title", "com.lantetia.apps.form.section.manager.only.desc"),
	HR_AND_MANAGER(4, "com.lantetia.apps.form.section.hr.and.manager.title", "com.lantetia.apps.form.section.hr.and.manager.desc"),
	HR_ONLY(5, "com.lantetia.apps.form.section.hr.only.title", "com.lantetia.apps.form.section.hr.only.desc");

	private Integer id;
	private String titleKey;
	private String descKey;
	private FormQuestionSectionsEnum(Integer id, String titleKey, String descKey) {
		this.id = id;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}
	/**
	 * Because this is the JSON value, changing an id changes the serialized form. JSON holding the
	 * old number would then resolve to a different section or to null.
	 */
	@JsonValue
	public Integer getId() {
		return id;
	}
	public String getTitleKey() {
		return titleKey;
	}
	public String getDescKey() {
		return descKey;
	}
	private static final Map<Integer, FormQuestionSectionsEnum> enumMap;
	
	static {
		enumMap = new HashMap<Integer, FormQuestionSectionsEnum>();
		for(FormQuestionSectionsEnum objEnum: FormQuestionSectionsEnum.values()){
			enumMap.put(objEnum.getId(), objEnum);
		}
	}
	/**
	 * The int is boxed for the map lookup. An id outside 1 to 5 returns null; for example, 3 gives
	 * "com.lantetia.apps.form.section.manager.only.title".
	 */
	public static String getTitleKey(int id){
		String label = null;
		FormQuestionSectionsEnum formSection = enumMap.get(id);
		if(formSection!=null){
			label = formSection.titleKey;
		}
		return label;
	}
	public static String getDescKey(int id){
		String label = null;
		FormQuestionSectionsEnum formSection = enumMap.get(id);
		if(formSection!=null){
			label = formSection.descKey;
		}
		return label;
	}
	/**
	 * An unmatched id makes this return null instead of throwing.
	 */
	@JsonCreator
	public static FormQuestionSectionsEnum getForId(int id) {
		
		return enumMap.get(id);
	}
	public Map<Integer, FormQuestionSectionsEnum> getEnumMap() {
		return enumMap;
	}
}
