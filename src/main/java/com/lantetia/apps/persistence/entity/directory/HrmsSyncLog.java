/*
 * Records one HRMS sync run for a company. It stores the sync type code, the source server and
 * file, per-outcome record counts, the output JSON and a formatted created date. The constants
 * give the table and column names used to persist these fields.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;

public interface HrmsSyncLog extends Auditable {

	public final static String ENTITY_NAME= "up_hrms_sync_log";
	
	public final static String ID = "id";
	public final static String COMPANY_ID  = "company_id";
	public final static String SYNC_TYPE  = "sync_type";
	public final static String SERVER  = "server";
	public final static String FILE_NAME  = "file_name";
	public final static String FILE_PATH  = "file_path";
	public final static String TOTAL_RECORDS  = "total_records";
	public final static String SUCCESSFUL_RECORDS  = "successful_records";
	public final static String PARTIAL_SUCCESSFUL_RECORDS  = "partial_successful_records";
	public final static String FAILED_RECORDS  = "failed_records";
	public final static String OUTPUT_JSON  = "output_json";
	
	
	public Long getId();
	public void setId(Long id);
	
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	/**
	 * Integer code for the kind of sync. No allowed values are defined here.
	 */
	public Integer getSyncType();
	public void setSyncType(Integer syncType);
	
	public String getServer();
	public void setServer(String server);
	
	public String getFileName();
	public void setFileName(String fileName);
	
	public String getFilePath();
	public void setFilePath(String filePath);
	
	/**
	 * Four separate Long counters, and nothing here keeps them consistent. For example, a total of
	 * 10 with 7 successful, 2 partial and 1 failed adds up only if the code that sets them makes
	 * it so.
	 */
	public Long getTotalRecords();
	public void setTotalRecords(Long totalRecords);
	
	public Long getSuccessfulRecords();
	public void setSuccessfulRecords(Long successfulRecords);
	
	public Long getPartialSuccessfulRecords();
	public void setPartialSuccessfulRecords(Long partialSuccessfulRecords);
	
	public Long getFailedRecords();
	public void setFailedRecords(Long failedRecords);
	
	/**
	 * Output of the run, held as a raw JSON string rather than parsed.
	 */
	public String getOutputJson();
	public void setOutputJson(String outputJson);
	
	/**
	 * Created date as a display string. It has no column constant.
	 */
	public String getDisplayCreatedDate();
	public void setDisplayCreatedDate(String displayCreatedDate);
}
