/*
 * Describes a stored file attachment that is tied to a company and to one entity, which is found
 * by a String type plus an id. The first group of constants names the table and the allowed type
 * values. The second group maps to column names. Besides the stored columns, the interface carries
 * state that is set for display: the content stream, a URL, preformatted created dates, the
 * creating user and a delete permission flag.
 */
package com.lantetia.apps.persistence.entity.attachment;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

import java.io.InputStream;

public interface Attachment extends Auditable {

	/**
	 * Table name, kept apart from the snake_case column-name constants below.
	 */
	public final static String ENTITY_NAME= "up_attachments";
	/**
	 * Entity type values are plain strings here, while Activity uses a Long type code. Each
	 * constant below is one accepted value for getEntity_Type and setEntity_Type.
	 */
	public final static String ENTITY_TYPE_OBJECTIVE = "objective";
	public final static String ENTITY_TYPE_KR = "keyresult";
	public final static String ENTITY_TYPE_LEAVE = "leave";
	
	public final static String ENTITY_TYPE_TEAM_LOGO = "teamlogo";
	public final static String ENTITY_TYPE_EXPORT_DATA = "export_data";
	public final static String ENTITY_TYPE_LEAVE_EXPORT_DATA = "leaves_export";
	public final static String ENTITY_TYPE_EXPORT_DIRECTORY = "export_directory";
	public final static String ENTITY_TYPE_FEEDBACK_EXPORT_DATA = "feedback_export";
	public final static String ENTITY_TYPE_USAGE_REPORT = "usage_report";
	public final static String ENTITY_TYPE_FORM_EXPORT_DATA = "form_export_data";
	public final static String ENTITY_TYPE_LEAVE_BALANCE_EXPORT = "leaves_balance_export";
	
	

	/**
	 * Column names for queries. Each string matches one of the getter pairs below, except CREATED
	 * and CREATED_BY, which have no getter in this interface.
	 */
	public final static String COMPANY_ID= "company_id";
	public final static String ID = "id";
	public final static String ENTITY_TYPE = "entity_type";
	public final static String ENTITY_ID  = "entity_id";
	public final static String NAME = "name";
	public final static String SIZE = "size";
	public final static String CONTENT_TYPE = "content_type";
	public final static String CREATED_BY = "created_by";
	public final static String CREATED = "created";
	public final static String DELETED = "deleted";
	
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	public Long getId();
	public void setId(Long id);
	
	public String getEntity_Type();
	public void setEntity_Type(String entityType);
	
	public Long getEntityId();
	public void setEntityId(Long entityId);
	
	public String getName();
	public void setName(String name);
	
	public Long getSize();
	public void setSize(Long size);
	
	//This is mime type
	public String getContentType(); 
	//This is mime type
	public void setContentType(String contentType);
	
	public Boolean getDeleted();
	public void setDeleted(Boolean isDeleted);
	
	/**
	 * Carries the file content as a stream next to the metadata. The interface does not say who
	 * opens or closes it.
	 */
	public InputStream getInputStream();
	public void setInputStream(InputStream inputStream);
	
	public String getFileUrl();
	public void setFileUrl(String fileUrl);
	
	/**
	 * Two created-date strings that are already formatted, one for display and one in a "pretty"
	 * form. Both are held as String, separate from any date value in Auditable.
	 */
	public String getDisplayCreatedDate();
	public void setDisplayCreatedDate(String displayCreatedDate);
	public String getPrettyCreatedDate();
	public void setPrettyCreatedDate(String prettyCreatedDate);
	
	public User getCreatedByUser();
	public void setCreatedByUser(User user);
	
	/**
	 * Uses a primitive boolean, unlike the Boolean deleted flag, so this value can never be null.
	 */
	public void setCanDelete(boolean canDelete);
	public boolean getCanDelete();
	
}
