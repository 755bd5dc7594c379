/*
 * Writes usage report rows into an Apache POI HSSFWorkbook, the legacy .xls format, and returns a
 * workbook; three flags shape the output.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public interface UsageReportExportService {
	
	public HSSFWorkbook exportReport(Long companyId, User fromUser, HSSFWorkbook workbook, 
			List<UsageReportVo> report, boolean userColumns, boolean useTeam, boolean isCountOnly);

}
