/*
 * Mutable holder for one dropdown entry: a label and value string pair plus two numeric type
 * codes. It is either built empty and filled through setters, or built by a constructor that sets
 * everything except the team type, or by one that sets all four.
 */
package com.lantetia.apps.vo.objective;

/**
 * Defines shared and non-shared properties of objective alignment dropdown
 *
 */
public class ObjectiveLevelVo {

	private String label;

	private String value;

	private Long objType;

	private Long teamType;

	public ObjectiveLevelVo() {}

	public ObjectiveLevelVo(String label, String value, Long objType) {
		super();
		this.label = label;
		this.value = value;
		this.objType = objType;
	}

	/**
	 * Chains to the three-argument constructor so label, value and objType are set in one place;
	 * teamType stays null whenever only the shorter constructor is used.
	 */
	public ObjectiveLevelVo(String label, String value, Long objType, Long teamType) {
		this(label, value, objType);
		this.teamType = teamType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getTeamType() {
		return teamType;
	}

	public void setTeamType(Long teamType) {
		this.teamType = teamType;
	}

	public Long getObjType() {
		return objType;
	}

	public void setObjType(Long objType) {
		this.objType = objType;
	}

}
