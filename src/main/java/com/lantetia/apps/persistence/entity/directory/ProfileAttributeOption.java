/*
 * Describes one selectable option of a profile attribute. It holds the option text, display order,
 * a disabled flag, the company and a back-reference to its attribute. Unlike most entities here it
 * does not extend Auditable, and its id is read-only.
 */
package com.lantetia.apps.persistence.entity.directory;

public interface ProfileAttributeOption {
	
	public final static String ENTITY_NAME= "up_attr_options";
	
	public final static String ID = "id";
	public final static String PROFILE_ATTRIBUTE_ID = "profile_attribute_id";
	public final static String VALUE = "value";
	/**
	 * Column name "sequence_no" backs the getSequenceNumber and setSequenceNumber pair, so the
	 * constant and accessor names differ.
	 */
	public final static String SEQUENCE_NO = "sequence_no";
	public final static String DISABLED = "disabled";
	public final static String COMPANY_ID = "company_id";
	
	public Long getId();
	
	public ProfileAttribute getProfileAttribute();
	public void setProfileAttribute(ProfileAttribute profileAttribute);
	
	public String getValue();
	public void setValue(String value);
	
	public Integer getSequenceNumber();
	public void setSequenceNumber(Integer sequenceNumber);
	
	/**
	 * A disabled flag rather than a deleted one, kept as a nullable Boolean.
	 */
	public Boolean getDisabled();
	public void setDisabled(Boolean disabled);
	
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	

}
