/*
 * Declares exports of a company's designations, teams and users into an HSSF workbook, with
 * filters for teams and users, each returning the workbook written to.
 */
package com.lantetia.apps.service.export;

import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.directory.TeamFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public interface DirectoryExportService {

	HSSFWorkbook exportDesignations(Long companyId,HSSFWorkbook workbook);

	HSSFWorkbook exportTeams(Long companyId,HSSFWorkbook workbook,
			TeamFilter filter);

	HSSFWorkbook exportUsers(Long companyId,HSSFWorkbook workbook, UserFilter filter);

}
