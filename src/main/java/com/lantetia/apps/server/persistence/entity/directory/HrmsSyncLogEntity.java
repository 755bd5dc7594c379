/*
 * Maps up_hrms_sync_log, one row per logged sync run: its type, the server and file it read, its
 * record counts, and a JSON output text. The four counters are all NotNull with no default. A
 * writer must therefore set each of them, zero included, before the row can be saved.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_hrms_sync_log")
public interface HrmsSyncLogEntity extends RawEntity<Long>, AuditableEntity {

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	Long getId();
	
	@NotNull
	@Accessor("sync_type")
	Integer getSyncType();
	@Mutator("sync_type")
	void setSyncType(Integer syncType);
	
	
	@NotNull
	@Accessor("server")
	@StringLength(255)
	String getServer();
	@Mutator("server")
	void setServer(String server);
	
	
	@NotNull
	@Accessor("file_name")
	@StringLength(255)
	String getFileName();
	@Mutator("file_name")
	void setFileName(String fileName);
	
	
	/**
	 * The only file column without NotNull, so a row can name a file without giving its path.
	 */
	@Accessor("file_path")
	@StringLength(255)
	String getFilePath();
	@Mutator("file_path")
	void setFilePath(String filePath);
	
	
	@NotNull
	@Accessor("total_records")
	Long getTotalRecords();
	@Mutator("total_records")
	void setTotalRecords(Long totalRecords);
	
	
	@NotNull
	@Accessor("successful_records")
	Long getSuccessfulRecords();
	@Mutator("successful_records")
	void setSuccessfulRecords(Long successfulRecords);
	
	
	@NotNull
	@Accessor("partial_successful_records")
	Long getPartialSuccessfulRecords();
	@Mutator("partial_successful_records")
	void setPartialSuccessfulRecords(Long partialSuccessfulRecords);
	
	
	@NotNull
	@Accessor("failed_records")
	Long getFailedRecords();
	@Mutator("failed_records")
	void setFailedRecords(Long failedRecords);
	
	
	/**
	 * Unlimited length, so it is not bound by the 255-character limit set on the other text
	 * columns.
	 */
	@Accessor("output_json")
	@StringLength(StringLength.UNLIMITED)
	String getOutputJson();
	@Mutator("output_json")
	void setOutputJson(String output_json);
	
	
}
