/*
 * Maps each supported field type to a label key and a type string. Types are looked up by that
 * string through a static map that is filled once, when the enum class loads.
 */
package com.lantetia.apps.persistence.entity.form;

import java.util.HashMap;
import java.util.Map;

public enum FieldTypeEnum {

	CHECKBOX("checkbox.label","CheckBox"),
	DATE("date.label","Date"),
	SINGLE_LINE_TEXT("ingleLineText.label","SingleLineText"),
	PARAGRAPH_TEXT("paragraphText,label","ParagraphText"),
	MULTIPLE_CHOICE("multipleChoice.label","MultipleChoice"),
	OPINION_SCALE("opinionScale.label","OpinionScale"),
	IMPORT_OBJECTIVES("importObjectives.label","ImportObjectives"),
	/**
	 * GROUP and SECTION_START share the type string SectionStart. The static block puts
	 * SECTION_START later in declaration order, so the map keeps SECTION_START for that key.
	 */
	GROUP("group.label","SectionStart"),
	DROPDOWN("dropdown.label","DropDown"),
    STAR_RATINGS("starRatings.label","StarRatings"),
	YES_NO("YesNo.label","YesNo"),
	OBJ_FIELD_TYPE(Field.OBJ_FIELD_TYPE,Field.OBJ_FIELD_TYPE),
	SECTION_START("sectionStart.label","SectionStart");

	private String labelKey;
	private String type;

	FieldTypeEnum(String labelKey,String type) {
		this.labelKey=labelKey;
		this.type=type;
	}

	/**
	 * @return the labelKey
	 */
	public String getLabelKey() {
		return labelKey;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Keyed by type string. Because this is a HashMap, a get with a null key returns null rather
	 * than throwing.
	 */
	private static final Map < String, FieldTypeEnum > enumMap = new HashMap < > ();

	static {
		for ( FieldTypeEnum objEnum : values() ) {
			enumMap.put( objEnum.getType(), objEnum );
		}
	}

	/**
	 * Returns the matched constant's type string, which equals the argument. A known type such as
	 * MultipleChoice comes back unchanged, while an unknown or null type gives null.
	 */
	public static String getTypeLabel(String type) {
		String label = null;
		FieldTypeEnum typeLabel = enumMap.get( type );
		if ( typeLabel != null ) {
			label = typeLabel.type;
		}
		return label;
	}
}
