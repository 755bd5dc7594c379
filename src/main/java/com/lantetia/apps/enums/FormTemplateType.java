package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The text field is the display label. The internal name is a separate identifier that does not
 * derive from the constant name.
 */
public enum FormTemplateType {
	REVIEW_SELF_AND_MANAGER(10, "Self & Manager Review", "raw_appraisal_template"),
	REVIEW_360_DEGREE(20, "360 Degree Review", "upraise_360_review"),
	CONFIDENTIAL_REVIEW(30, "Confidential Review", "raw_single_other_reviewer"),
	SURVEY(40, "Survey", "raw_single_self_reviewer");
	
	private final int id;
	private final String text;
	private final String internalName;
	/**
	 * Filled in the static block but never read by anything in this enum. Ids go up in steps of
	 * 10.
	 */
	private static final Map<Integer, FormTemplateType> enumMap;
	
	static{
		enumMap = new HashMap<Integer, FormTemplateType>();
		for(FormTemplateType objEnum: FormTemplateType.values()){
			enumMap.put(objEnum.getId(), objEnum);
		}
	}
	
	private FormTemplateType(int id, String label, String internalName){
		this.id = id;
		this.text = label;
		this.internalName = internalName;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getInternalName() {
		return internalName;
	}
	
}
