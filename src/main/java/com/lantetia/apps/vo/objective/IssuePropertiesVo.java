/*
 * Carries string properties describing how an issue links into objectives: the link type, the
 * parent objective's id, title and owner, the parent key result's id, title and owner, and the
 * objective cycle title. Ids are kept as strings with no parsing or validation. The no-argument
 * constructor leaves every field null, while the full constructor assigns all eight at once.
 */
package com.lantetia.apps.vo.objective;

public class IssuePropertiesVo {

	private String linkType;
	private String parentObjId;
	private String parentObjTitle;
	private String parentObjOwner;
	private String parentKRId;
	private String parentKRTitle;
	private String parentKROwner;
	private String objCycleTitle;
	
	public IssuePropertiesVo() {};
	
	/**
	 * All eight parameters are Strings, so swapping two arguments, such as parentObjTitle and
	 * parentObjOwner, still compiles but stores values in the wrong fields. Keep call sites in
	 * this exact order.
	 */
	public IssuePropertiesVo(String linkType, String parentObjId, String parentObjTitle, String parentObjOwner,
			String parentKRId, String parentKRTitle, String parentKROwner, String objCycleTitle) {
		super();
		this.linkType = linkType;
		this.parentObjId = parentObjId;
		this.parentObjTitle = parentObjTitle;
		this.parentObjOwner = parentObjOwner;
		this.parentKRId = parentKRId;
		this.parentKRTitle = parentKRTitle;
		this.parentKROwner = parentKROwner;
		this.objCycleTitle = objCycleTitle;
	}

	public String getLinkType() {
		return linkType;
	}
	
	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getParentObjId() {
		return parentObjId;
	}
	
	public void setParentObjId(String parentObjId) {
		this.parentObjId = parentObjId;
	}
	
	public String getParentObjTitle() {
		return parentObjTitle;
	}
	
	public void setParentObjTitle(String parentObjTitle) {
		this.parentObjTitle = parentObjTitle;
	}
	
	public String getParentObjOwner() {
		return parentObjOwner;
	}
	
	public void setParentObjOwner(String parentObjOwner) {
		this.parentObjOwner = parentObjOwner;
	}
	
	public String getParentKRId() {
		return parentKRId;
	}
	
	public void setParentKRId(String parentKRId) {
		this.parentKRId = parentKRId;
	}
	
	public String getParentKRTitle() {
		return parentKRTitle;
	}
	
	public void setParentKRTitle(String parentKRTitle) {
		this.parentKRTitle = parentKRTitle;
	}
	
	public String getParentKROwner() {
		return parentKROwner;
	}
	
	public void setParentKROwner(String parentKROwner) {
		this.parentKROwner = parentKROwner;
	}
	
	public String getObjCycleTitle() {
		return objCycleTitle;
	}
	
	public void setObjCycleTitle(String objCycleTitle) {
		this.objCycleTitle = objCycleTitle;
	}

	/**
	 * Lists all eight fields in declaration order; fields never set print as null.
	 */
	@Override
	public String toString() {
		return "IssuePropertiesVo [linkType=" + linkType + ", parentObjId=" + parentObjId + ", parentObjTitle="
				+ parentObjTitle + ", parentObjOwner=" + parentObjOwner + ", parentKRId=" + parentKRId
				+ ", parentKRTitle=" + parentKRTitle + ", parentKROwner=" + parentKROwner + ", objCycleTitle="
				+ objCycleTitle + "]";
	}
	
	
}
