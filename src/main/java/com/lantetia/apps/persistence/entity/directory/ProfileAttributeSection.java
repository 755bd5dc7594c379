/*
 * Groups profile attributes into a named, ordered section for a company, with a description and a
 * soft-delete flag. Jackson deserializes it as ProfileAttributeSectionVo. The section holds its
 * attributes as a list, and each ProfileAttribute points back to its section.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Tells Jackson to create ProfileAttributeSectionVo for JSON that targets this interface.
 */
@JsonDeserialize(as = ProfileAttributeSectionVo.class)
public interface ProfileAttributeSection extends Auditable {
	
	public final static String ENTITY_NAME= "up_attr_sections";
	
	public final static String ID = "id";
	public final static String COMPANY_ID  = "company_id";
	public final static String NAME = "name";
	public final static String SEQUENCE_NUMBER = "sequence_number";
	public final static String DELETED = "deleted";
	public final static String DESCRIPTION = "description";
	
	public final static Integer TEAM_LABEL = 1;
	
	
	/**
	 * The id is read-only through this interface.
	 */
	public Long getId();
	
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	public String getName();
	public void setName(String name);

	public Integer getSequenceNumber();
	public void setSequenceNumber(Integer sequenceNumber);
	
	/**
	 * The wildcard list lets an implementation store its own concrete attribute type. Elements
	 * read as ProfileAttribute, and nothing can be added through the returned list.
	 */
	public List<? extends ProfileAttribute> getProfileAttributes();
	public void setProfileAttributes(List<? extends ProfileAttribute> profileAttributes);
	
	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);
	
	public String getDescription();
	public void setDescription(String description);

}
