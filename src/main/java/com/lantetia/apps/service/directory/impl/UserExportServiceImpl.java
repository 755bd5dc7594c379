/*
 * Exports a company's users to an HSSF (Excel) sheet, using the columns of the user's selected
 * directory view. exportUsers loads the view, turns its columns into an attribute list and passes
 * it through UserService.updateSelectedColumns. It then pages through the search results 50 at a
 * time and collects every user in memory. Finally it writes two header rows and one row per user,
 * each ending with a status column. createHeaderRow and createDataRow both start at column 0 and
 * place status after the column the UserExportService helpers return, which keeps each status cell
 * under its header.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserExportService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.directory.SegmentColumns;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class UserExportServiceImpl implements UserExportService {

	private static Logger logger = LoggerFactory.getLogger(UserExportServiceImpl.class);
	private final I18n i18n;
	
	@Inject
	public UserExportServiceImpl(I18n i18n){
		this.i18n=i18n;
	}
	
	@Override
	public HSSFWorkbook exportUsers(Long companyId, HSSFWorkbook workbook, SearchRequestVo requestParams, User loggedIn) {
		// UserService is fetched through BeanCreator on each call; it is not a constructor
		// dependency.
		UserService userService = BeanCreator.getBean(UserService.class);
		logger.info("Export user for company {}", companyId);

		if(workbook == null)
			workbook  = new HSSFWorkbook();
		int maxResults = 50;
		int page = 0;
		
		// The nested converter configs tell the search which related data to load with each user:
		// role, designation, manager, and teams together with their labels.
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		userConverterConfig.setTeamConverterConfig(teamConverterConfig);

		requestParams.setPageSize(maxResults);
		requestParams.setPageNumber(page);
		
			
		UserViewVo view = userService.getSelectedView(companyId,loggedIn,requestParams);
		List<SelectedAttributesVo> selectedAttrs = getSelectedColumns(view);
		// The list returned by updateSelectedColumns, not selectedAttrs, drives the headers and
		// cells below.
		List<SelectedAttributesVo> selectedAttributes = userService.updateSelectedColumns(companyId, selectedAttrs);
		
		Page<User> usersPage = userService.search(companyId,loggedIn,requestParams,view, userConverterConfig);

		List<User> users = new ArrayList<User>();
		// Example: 120 matching users give pages 0 and 1 of 50 that are not last, and both are
		// added here. Page 2, holding 20, is last, so the loop exits and the lines below add it,
		// for 120 in total.
		while (usersPage != null && !usersPage.isLast()) {
			users.addAll(usersPage.getContent());
			page++;
			requestParams.setPageNumber(page);
			usersPage = userService.search(companyId,loggedIn, requestParams,view, userConverterConfig);
			}
		// The loop stops before adding the last page, or the only page when the first search is
		// already last, so that page is added here. A null first page leaves the list empty.
		if(usersPage != null )
			users.addAll(usersPage.getContent());

		SettingService settingService =BeanCreator.getSettingService();
		boolean isLeaveEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		String leaveName = settingService.getSettingLeaveName(companyId);
		
		Sheet sheet = workbook.createSheet(i18n.getLocaleText("com.lantetia.apps.core.common.users",loggedIn.getLocale()));
		// With no selected columns, these five default attributes are exported instead.
		if(CollectionUtils.isEmpty(selectedAttributes)) {
			selectedAttributes = new ArrayList<>();
			selectedAttributes.add(new SelectedAttributesVo(UserDefaultAttributeEnum.USER));
			selectedAttributes.add(new SelectedAttributesVo(UserDefaultAttributeEnum.ROLE));
			selectedAttributes.add(new SelectedAttributesVo(UserDefaultAttributeEnum.DESIGNATION));
			selectedAttributes.add(new SelectedAttributesVo(UserDefaultAttributeEnum.MANAGER));
			selectedAttributes.add(new SelectedAttributesVo(UserDefaultAttributeEnum.TEAMS));
		}
		
		// createHeaderRow returns 2, so data rows start below the header row and its spacer row.
		int rownum = createHeaderRow(workbook, sheet, selectedAttributes, isLeaveEnabled, leaveName, loggedIn.getLocale());

		CellStyle cellStyle = ExportUtil.getCellStyle(workbook);

		// User Data
		if(!users.isEmpty()){
			for(User user : users){
				Row row = sheet.createRow(rownum++);
				createDataRow(row, cellStyle, user, isLeaveEnabled,selectedAttributes,loggedIn.getLocale());
			}
		}
		// Freezing at row 2 keeps both header rows visible while scrolling.
		sheet.createFreezePane(0, 2);
		ExportUtil.setColumnAutoSize(sheet);
		return workbook;
	}
	
	/**
	 * Copies id, name, type and mapped-by from each view column. A null view, or one without
	 * columns, gives an empty list, which then leads to the default columns in exportUsers.
	 */
	private List<SelectedAttributesVo> getSelectedColumns(UserViewVo view){
		List<SelectedAttributesVo> selColumns = new ArrayList<SelectedAttributesVo>();

		if(view != null && CollectionUtils.isNotEmpty(view.getColumns())) {
			for (SegmentColumns column : view.getColumns()) {
				SelectedAttributesVo atr = new SelectedAttributesVo();
				atr.setId(column.getId());
				atr.setName(column.getName());
				atr.setType(column.getType());
				atr.setIsMappedBy(column.getIsMappedBy() != null ? column.getIsMappedBy() : Boolean.FALSE);
				selColumns.add(atr);
			}
		}
		return selColumns;
	}

	/**
	 * Returns the next free row index, which is always 2. The settings map carries the leave flag,
	 * the locale and the leave name to the shared header helper, which reads them by key.
	 */
	private int createHeaderRow(HSSFWorkbook workbook,Sheet sheet, List<SelectedAttributesVo> selectedAttributes, boolean isLeaveEnabled, String leaveName, String locale) {
		int rownum = 0;

		Row headerRow = sheet.createRow(rownum++);
		// The second row is left empty so that a header can span two rows; the status header below
		// is merged over both.
		sheet.createRow(rownum++);
		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);

		int colnum = 0;
		Map<String, Object> inputMap = new HashMap<>();
		inputMap.put(SettingsEnum.LEAVE_ENABLED.getSetting(), isLeaveEnabled);
		inputMap.put("locale", locale); 
		inputMap.put(SettingsEnum.SETTING_LEAVE_NAME.getSetting(),leaveName);

		colnum = UserExportService.createUserAttrHeaders(sheet, headerRow, headerStyle, selectedAttributes, colnum, inputMap);
		Cell typeHeadCell = headerRow.createCell(colnum++);
		typeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.status", locale));
		typeHeadCell.setCellStyle(headerStyle);
		// colnum has already been advanced, so colnum - 1 is the status column. For example, three
		// attribute columns put status at index 3, and rows 0–1 of column 3 are merged.
		sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum- 1, colnum -1));
		return rownum;
	}

	/**
	 * Fills one user's attribute cells from column 0 and then writes the status cell at the next
	 * column, matching the header layout.
	 */
	private void createDataRow( Row row, CellStyle cellStyle, User user, boolean isLeaveEnabled,  List<SelectedAttributesVo> selectedAttributes, String locale) {
		int colnum = 0;
		colnum = UserExportService.createUserAttrCells(row, cellStyle, selectedAttributes, colnum, isLeaveEnabled, locale, user);
		
		Cell cell = row.createCell(colnum);
		cell.setCellStyle(cellStyle);
		// The user's numeric status is used as an index into USER_STATUS_DESC to get its label.
		cell.setCellValue(Constants.USER_STATUS_DESC[user.getStatus()]);
	}
	
}
