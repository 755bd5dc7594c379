package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum FormTemplateResponderTypeEnum {
	/**
	 * The keys differ from the constant names, so valueOf("self_reviewer") throws
	 * IllegalArgumentException. Stored keys must be resolved through the map instead.
	 */
	SELF_REVIEWER("self_reviewer", "com.lantetia.apps.form.template.responder.self.reviewer.title", "com.lantetia.apps.form.template.responder.self.reviewer.desc"),
	OTHER_REVIEWER("other_reviewer", "com.lantetia.apps.form.template.responder.other.reviewer.title", "com.lantetia.apps.form.template.responder.other.reviewer.desc");

	private final String key;
	private final String titleKey;
	private final String descKey;

	private FormTemplateResponderTypeEnum(String key, String titleKey, String descKey) {
		this.key = key;
		this.titleKey = titleKey;
		this.descKey = descKey;
	}

	public String getKey() {
		return key;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public String getDescKey() {
		return descKey;
	}
	
	private static final Map<String, FormTemplateResponderTypeEnum> enumMap;
	static {
		enumMap = new HashMap<String, FormTemplateResponderTypeEnum>();
		for(FormTemplateResponderTypeEnum objEnum: FormTemplateResponderTypeEnum.values()){
			enumMap.put(objEnum.getKey(), objEnum);
		}
	}
	
	/**
	 * Returns null for null or unknown keys.
	 */
	public static String getTitleKey(String key){
		String label = null;
		FormTemplateResponderTypeEnum formType = enumMap.get(key);
		if(formType != null){
			label = formType.titleKey;
		}
		return label;
	}
}
