/*
 * Holds the outcome of one HRMS sync run as a serializable value object. It also implements the
 * HrmsSyncLog entity interface, so code can pass it wherever that interface is expected. The full
 * constructor fills in where the run's file came from, the record counts and the output. The id,
 * companyId and displayCreatedDate fields are set afterwards through their setters, and the audit
 * fields come from AuditableVo.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Record of one HRMS sync run: where the file came from, the record counts and the output JSON.
 */
public class HrmsSyncLogVo extends AuditableVo implements HrmsSyncLog {

	/**
	 * Fixed so that serialized instances stay readable as the class changes. Changing it makes
	 * forms serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 4622039854410118262L;

	private Long id;
	private Long companyId;
	private Integer syncType;
	private String server;
	private String fileName;
	private String filePath;
	/**
	 * The four counts are separate Long fields and may each be null. Nothing here ties them
	 * together, so a total of 10 split as 7 successful, 2 partial and 1 failed is only as
	 * consistent as the caller makes it.
	 */
	private Long totalRecords;
	private Long successfulRecords;
	private Long partialSuccessfulRecords;
	private Long failedRecords;
	private String outputJson;
	/**
	 * Preformatted creation date for display, held apart from the audit dates inherited from
	 * AuditableVo. Nothing here derives it, so it stays null unless it is set.
	 */
	private String displayCreatedDate;

	public HrmsSyncLogVo() {
		super();
	}

	/**
	 * Leaves id, companyId and displayCreatedDate null. Set them through their setters once they
	 * are known.
	 */
	public HrmsSyncLogVo(Integer syncType, String server, String fileName, String filePath, Long totalRecords,
			Long successfulRecords, Long partialSuccessfulRecords, Long failedRecords, String outputJson) {
		super();
		this.syncType = syncType;
		this.server = server;
		this.fileName = fileName;
		this.filePath = filePath;
		this.totalRecords = totalRecords;
		this.successfulRecords = successfulRecords;
		this.partialSuccessfulRecords = partialSuccessfulRecords;
		this.failedRecords = failedRecords;
		this.outputJson = outputJson;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Integer getSyncType() {
		return syncType;
	}

	public void setSyncType(Integer syncType) {
		this.syncType = syncType;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(Long totalRecords) {
		this.totalRecords = totalRecords;
	}

	public Long getSuccessfulRecords() {
		return successfulRecords;
	}

	public void setSuccessfulRecords(Long successfulRecords) {
		this.successfulRecords = successfulRecords;
	}

	public Long getPartialSuccessfulRecords() {
		return partialSuccessfulRecords;
	}

	public void setPartialSuccessfulRecords(Long partialSuccessfulRecords) {
		this.partialSuccessfulRecords = partialSuccessfulRecords;
	}

	public Long getFailedRecords() {
		return failedRecords;
	}

	public void setFailedRecords(Long failedRecords) {
		this.failedRecords = failedRecords;
	}

	public String getOutputJson() {
		return outputJson;
	}

	public void setOutputJson(String outputJson) {
		this.outputJson = outputJson;
	}

	public String getDisplayCreatedDate() {
		return displayCreatedDate;
	}

	public void setDisplayCreatedDate(String displayCreatedDate) {
		this.displayCreatedDate = displayCreatedDate;
	}

}
