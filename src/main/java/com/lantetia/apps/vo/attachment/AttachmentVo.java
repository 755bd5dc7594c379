/*
 * Value object for a file attached to another record, implementing Attachment. The owning record
 * is identified by a string entity type and a numeric entity id. The file bytes travel alongside
 * as an InputStream that is never serialized. Display fields (file URL, formatted dates, creator
 * user and delete right) are filled through setters for output.
 */
package com.lantetia.apps.vo.attachment;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.InputStream;

/**
 * Value-object form of Attachment: a file attached to an entity (by entity type and id), its
 * name, size and content type, and while uploading or downloading the file content as a stream.
 */
public class AttachmentVo extends AuditableVo implements Attachment {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private String entityType;

	private Long entityId;

	/**
	 * Marked for history auditing under the name "name" with logOnDelete set; it is the only field
	 * here with that marking.
	 */
	@HistoryAudited(name = "name", logOnDelete = true)
	private String name;

	private Long size;

	private String contentType;

	private Boolean deleted;

	@JsonIgnore
	private transient InputStream inputStream;

	private String fileUrl;

	private String displayCreatedDate;

	private String prettyCreatedDate;

	private User createdByUser;

	/**
	 * A primitive, so it reads false until set, unlike deleted, which may be null.
	 */
	private boolean canDelete;

	public AttachmentVo() {
		super();
	}

	/**
	 * The argument order puts companyId before id, unlike the field order. Both are Long, so
	 * swapping them still compiles. The stream is held, not read.
	 */
	public AttachmentVo(Long companyId, Long id, String entityType, Long entityId, String name, Long size,
			String contentType, InputStream inputStream) {
		super();
		this.companyId = companyId;
		this.id = id;
		this.entityType = entityType;
		this.entityId = entityId;
		this.name = name;
		this.size = size;
		this.contentType = contentType;
		this.inputStream = inputStream;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	/**
	 * The interface's accessor name is getEntity_Type, and it reads the entityType field.
	 */
	@Override
	public String getEntity_Type() {
		return entityType;
	}

	@Override
	public void setEntity_Type(String entityType) {
		this.entityType = entityType;
	}

	@Override
	public Long getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Long getSize() {
		return size;
	}

	@Override
	public void setSize(Long size) {
		this.size = size;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	@JsonIgnore
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	@JsonIgnore
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public String getFileUrl() {
		return fileUrl;
	}

	@Override
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	@Override
	public String getDisplayCreatedDate() {
		return displayCreatedDate;
	}

	@Override
	public void setDisplayCreatedDate(String displayCreatedDate) {
		this.displayCreatedDate = displayCreatedDate;
	}

	@Override
	public String getPrettyCreatedDate() {
		return prettyCreatedDate;
	}

	@Override
	public void setPrettyCreatedDate(String prettyCreatedDate) {
		this.prettyCreatedDate = prettyCreatedDate;
	}

	@Override
	public User getCreatedByUser() {
		return createdByUser;
	}

	@Override
	public void setCreatedByUser(User createdByUser) {
		this.createdByUser = createdByUser;
	}

	/**
	 * Returns the primitive flag, so the result is never null.
	 */
	@Override
	public boolean getCanDelete() {
		return canDelete;
	}

	@Override
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
}
