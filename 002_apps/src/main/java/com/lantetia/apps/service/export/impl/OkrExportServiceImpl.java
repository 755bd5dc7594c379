/*
 * Builds an .xls sheet of the objectives that match a saved view, with their key results and
 * key-result actions, one column per selected view column. exportOkrs first pages through the
 * search results and reads company feature settings into an argument map. It then writes a two-row
 * header with createHeader, after which createRows writes each objective's row, each key result
 * row and that key result's action rows. The header and every row builder walk view.getColumns()
 * in the same order with the same keys, so each key must produce the same number of cells
 * everywhere; grade columns are written in a separate pass after all the others. The argument map
 * carries the locale, the settings flags and the shared cell styles, and for each key result the
 * column where its grade cells start.
 */
package com.lantetia.apps.service.export.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.IssueConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.service.export.OkrExportService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrExportServiceImpl implements OkrExportService {

	/**
	 * i18n key for the suffix that getTeamName appends to teams whose isActive is false.
	 */
	private static final String INACTIVE_TEXT = "com.lantetia.apps.enclosed.inactive.text";

	private static Logger logger = LoggerFactory.getLogger(OkrExportServiceImpl.class);
	
	private final I18n i18n;
	
	private final SettingService settingService;

	private final AdfRenderService adfRenderService;
	
	private final CustomFieldService<CustomField> customFieldService; 

	/**
	 * Keys of the shared argument map under which createRows stores the three cell styles it
	 * builds once per workbook.
	 */
	private static final String CELL_STYLE = "cellStyle";

	private static final String NUM_CELL_STYLE = "numCellStyle";
	
	private static final String DATE_CELL_STYLE = "dateCellStyle";

	/**
	 * Argument map key for the company id, read back when the date style is built and when
	 * objective type names are resolved.
	 */
	private static final String COMPANY_ID = "companyId";
	
	/**
	 * Argument map key for the logged-in user's locale, used by every localized lookup while rows
	 * are written.
	 */
	private static final String LOCALE = "locale";
	
	/**
	 * Argument map key for the company's confidence status list, which maps a confidence status
	 * type to the name shown in the confidence status column.
	 */
	private static final String CONF_STATUS_SETTING = "CONF_STATUS_SETTING";

	/**
	 * Argument map key through which createKrRow passes createKrGradeCells the column index just
	 * after a key result's regular cells.
	 */
	private static final String COLNUM = "colnum";

	/**
	 * View column keys that start with this prefix name a custom field by id, e.g. "custom_12"
	 * selects field 12; every builder strips the prefix and parses the rest as a Long.
	 */
	private static final String CUST_FIELD_PREFIX = "custom_";

	@Inject public OkrExportServiceImpl(I18n i18n, SettingService settingService, AdfRenderService adfRenderService, CustomFieldService<CustomField> customFieldService) {
		this.i18n = i18n;
		this.settingService = settingService;
		this.adfRenderService = adfRenderService;
		this.customFieldService = customFieldService;
	}

	
	/**
	 * Runs in one Spring transaction and fills the caller's workbook in place, returning that same
	 * instance with one added sheet named by the localized OKR title. Any exception from the
	 * search, the settings or the cell writing is logged and rethrown wrapped in
	 * IllegalStateException.
	 */
	@Override
	@Transactional
	public HSSFWorkbook exportOkrs(Long companyId, User loggedInUser, HSSFWorkbook workbook, ObjectiveViewVo view, Sort reqSort) {
		try {
			// Both services are looked up from the container on each call instead of being
			// constructor-injected like the other dependencies.
			ObjectiveSearchService objSearchService = BeanCreator.getBean(ObjectiveSearchService.class);
			ObjectiveService objService = BeanCreator.getBean(ObjectiveService.class);
			List<Objective> objectives = getObjectives(companyId, loggedInUser.getId(), view, reqSort, objSearchService);
			// The private builders get settings, locale and styles only through this map and cast
			// the values back by key, so a missing boolean entry fails with a NullPointerException
			// on unboxing.
			Map<String, Object> argMap = new HashMap<>();
			argMap.put(LOCALE, loggedInUser.getLocale());
			// Each of these flags hides a header column and also suppresses the matching row cell,
			// so header and rows read the same stored value.
			boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
			boolean showWeight = settingService.isFeatureEnable(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
			argMap.put(SettingsEnum.SHOW_OKR_WEIGHT.getSetting(), showWeight);
			boolean confScoreEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
			argMap.put(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting(), confScoreEnabled);
			
			List<ConfidenceStatus> confStatusSettings = objService.getConfStatusSettings(companyId);
			argMap.put(CONF_STATUS_SETTING, confStatusSettings);
			argMap.put(COMPANY_ID, companyId);
			Sheet sheet = workbook.createSheet(i18n.getLocaleText("com.lantetia.apps.okr.okrs", loggedInUser.getLocale()));
			// createHeader always writes rows 0 and 1 and returns 2, the index of the first data
			// row.
			int rownum = createHeader(companyId, workbook, sheet, argMap, view);
			
			List<Long> custFieldIds = new ArrayList<>();
			List<CustomField> customFields = new ArrayList<>();
			
			// Column keys like "custom_12" select custom field 12. A suffix that is not a number
			// throws NumberFormatException, which the catch below logs and throws on, so no
			// partial workbook is returned.
			for(String viewColumn : view.getColumns()) {
				if(viewColumn.startsWith(CUST_FIELD_PREFIX)) {
					custFieldIds.add(Long.parseLong(viewColumn.substring(CUST_FIELD_PREFIX.length())));
				}
			}
			
			// Custom field definitions are loaded only when a custom column is present; the same
			// active-or-used filter that createHeader applies decides which custom columns receive
			// row cells, so row cells line up with header cells.
			if(!custFieldIds.isEmpty()) {
				customFields = getCustomFieldsFromViewColumns(companyId, view);
			}
			
			createRows(workbook, sheet, objectives, rownum, argMap, view, customFields);
			// Freezes the two header rows and no columns, so the header stays visible while
			// scrolling down.
			sheet.createFreezePane(0, 2);
			ExportUtil.setColumnAutoSize(sheet);
		} catch (Exception e) {
			logger.error("Exception occur", e);
			throw new IllegalStateException("OKR export failed", e);
		}
		return workbook;
	}

	/**
	 * Collects every objective that matches the view, requesting pages of 100 until the search
	 * reports the last page. The converter config passed to each search names the related data
	 * that the rows later read: labels, owner with teams, unit, key results with their actions,
	 * latest comments, grades, issues, contributed-to objectives and team with label.
	 */
	private List<Objective> getObjectives(Long companyId, Long loggedInUserId, ObjectiveViewVo view, Sort reqSort, ObjectiveSearchService objSearchService) {
		// Default order is ascending id; a caller's sort replaces it entirely and is reused for
		// every page request.
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		if(reqSort != null) {
			sort = reqSort;
		}
		// Page size and starting page; page grows by one for each further request.
		int maxResults = 100;
		int page = 0;
		PageRequest pageable = PageRequest.of(page, maxResults, sort);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());

		UserConverterConfig ownerConfig = new UserConverterConfig();
		ownerConfig.setTeamConverterConfig(new TeamConverterConfig()); 
		objConverterConfig.setOwnerConverterConfig(ownerConfig);
		
		objConverterConfig.setUnitConverterConfig(new UnitConverterConfig());
		KeyResultConverterConfig kRConverterConfig = new KeyResultConverterConfig();
		kRConverterConfig.setActionConverterConfig(new KeyResultActionConverterConfig());
		objConverterConfig.setKeyResultConverterConfig(kRConverterConfig);
		objConverterConfig.setLatestCommentConverterConfig(new ObjectiveCommentConverterConfig());
		objConverterConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());
		objConverterConfig.setIssuesConverterConfig(new IssueConverterConfig());
		objConverterConfig.setContributesToConverterConfig(new ObjectiveConverterConfig());
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);
		// Puts the active-or-used custom field definitions for the view's custom field filters
		// onto the filters before the first search.
		setCustomeFields(companyId, view);
		SearchResponseVo res = objSearchService.search(companyId, loggedInUserId, pageable, view, objConverterConfig);
		List<Objective> objectives = new ArrayList<>();
		if (res.getPage() != null) {
			// Example with 250 matches: pages 0 and 1 are not last, so their 100 rows each are
			// added inside the loop and the next page is fetched; page 2 is last, which ends the
			// loop, and its 50 rows are added below. A single-page result skips the loop body. The
			// update step rereads res.getPage(), so a null page from a later search also ends the
			// loop.
			for (Page<Objective> resPage = res.getPage(); resPage != null && !resPage.isLast(); resPage = res.getPage()) {
				objectives.addAll(resPage.getContent());
				page++;
				PageRequest pageableNext = PageRequest.of(page, maxResults, sort);
				res = objSearchService.search(companyId, loggedInUserId, pageableNext, view, objConverterConfig);
			}
			// Adds the final page, which the loop condition stops before adding.
			if (res.getPage() != null) { 
				objectives.addAll(res.getPage().getContent());
			}
		}
		return objectives;
	}

	/**
	 * Resolves the custom field ids used as keys in the view's custom field filters, requesting
	 * options with each field, and keeps only fields that are active or in use. The kept list
	 * replaces the filters' custom field list only when non-empty, so an empty result leaves
	 * whatever the view already held.
	 */
	private void setCustomeFields(Long companyId, ObjectiveViewVo viewVo) {
		if (viewVo.getFilters() != null && viewVo.getFilters().getCustomFieldFilters() != null) {
			Set<Long> customFieldIds = viewVo.getFilters().getCustomFieldFilters().keySet();
			CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
			customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
			List<CustomField> customFields = customFieldService.findByIds(companyId, new ArrayList<>(customFieldIds), null, customFieldConverterConfig);
			// A field passes when either flag is Boolean.TRUE; a null flag counts as false.
			List<CustomField> customFieldsActiveOrInUse = customFields.stream()
					.filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
                    .collect(Collectors.toList());
			if (!customFieldsActiveOrInUse.isEmpty()) {
				viewVo.getFilters().setCustomFields(customFieldsActiveOrInUse);
			}
		}
	}

	/**
	 * Writes two header rows. Ordinary columns get one cell on row 0 merged down over row 1;
	 * status spans three cells on row 0 with original, current and target labels on row 1; the
	 * grade block is appended after all other columns by addGradeHeader. Columns gated by a
	 * setting are left out when the flag is off. Returns 2, the first data row.
	 */
	private int createHeader(Long companyId, HSSFWorkbook workbook, Sheet sheet, Map<String, Object> argMap, ObjectiveViewVo view) {
		String locale = (String)argMap.get(LOCALE);
		boolean unitsEnabled = (boolean) argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean) argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean) argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		
		int rownum = 0;
		// Both header rows exist before any cell is written, so the status and grade cases can
		// place sub-labels on row 1.
		Row headerRow = sheet.createRow(rownum++);
		Row headerRow2 = sheet.createRow(rownum++);
		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
		int colnum = 0;
		// Column 0 always holds the row type, independent of the view columns.
		Cell typeHeadCell = headerRow.createCell(colnum++);
		typeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.type.text", locale));
		typeHeadCell.setCellStyle(headerStyle);
		// The type header is merged across rows 0 and 1 in column 0.
		sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));
		if (CollectionUtils.isNotEmpty(view.getColumns())) {
			// This is the same active-or-used set that exportOkrs passes to the row builders; a
			// custom column whose field is missing from it gets neither a header nor row cells.
			List<CustomField> customFields = getCustomFieldsFromViewColumns(companyId, view);
			for (String viewColumn : view.getColumns()) {
				if(viewColumn.startsWith(CUST_FIELD_PREFIX)) {
					Long custFieldId = Long.parseLong(viewColumn.substring(CUST_FIELD_PREFIX.length()));
					Optional<CustomField> custField = customFields.stream().filter(c -> c.getId().equals(custFieldId)).findFirst();
					if(custField.isPresent()) {
						colnum = addHeader(colnum, headerRow, headerStyle, sheet, custField.get().getName());
					}
					// Custom keys never reach the switch below, whether or not a header was
					// written for them.
					continue;
				}
				// Keys with no case here, grade keys included, produce no cell in this pass; grade
				// keys are handled by addGradeHeader.
				switch (viewColumn) {
				case "id" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.id", locale));
				case "title" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.objective.title.text", locale));
				case "unit" ->
					colnum = addColumnHeaderBasedOnSetting(unitsEnabled, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.objective.unit.text", locale));
				case "description" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.desc", locale));
				case "contributingToId" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.contributing.to.id.text", locale));
				case "contributingToTitle" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.contributing.to.title.text", locale));
				case "owner" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.owner", locale));
				// Status takes three columns: row 0 carries one label merged across all three, and
				// row 1 labels them original, current and target value. Row builders must also
				// write three cells for this key, as the status cases and createKrStatusCells do.
				case "status" -> {
					int statusColStart = colnum;
					Cell statusHeadCell = headerRow.createCell(colnum);
					statusHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.status", locale));
					statusHeadCell.setCellStyle(headerStyle);
					Cell krOrigHeadCell = headerRow2.createCell(colnum);
					krOrigHeadCell.setCellStyle(headerStyle);
					krOrigHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.orig.value", locale));
					colnum++;
					Cell statusHeadCell1 = headerRow.createCell(colnum);
					statusHeadCell1.setCellStyle(headerStyle);
					Cell krCurrentHeadCell = headerRow2.createCell(colnum);
					krCurrentHeadCell.setCellStyle(headerStyle);
					krCurrentHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.current.value", locale));
					colnum++;
					Cell statusHeadCell2 = headerRow.createCell(colnum);
					statusHeadCell2.setCellStyle(headerStyle);
					Cell krTargetHeadCell = headerRow2.createCell(colnum);
					krTargetHeadCell.setCellStyle(headerStyle);
					krTargetHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.target.value", locale));
					colnum++;
					// colnum is now three past statusColStart, so this merge covers statusColStart
					// to statusColStart + 2 on row 0 only.
					sheet.addMergedRegion(new CellRangeAddress(0, 0, statusColStart, colnum - 1));
				}
				case "progress" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.progress.per", locale));
				case "objectiveCycle" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.cycle", locale));
				case "startDate" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.start.date", locale));
				case "dueDate" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.due.date", locale));
				case "team" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.team", locale));
				case "labels" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.labels", locale));
				case "weight" ->	
					colnum = addColumnHeaderBasedOnSetting(showWeight, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.weight", locale));
				case "lastPunchIn" ->
					colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.last.punchin", locale));
				case "confidenceStatus" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.confidence.status.text", locale));
				case "confidenceScore" -> colnum = addColumnHeaderBasedOnSetting(confScoreEnabled, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.confidence.score.text", locale));
				case "visibility" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.visibility.text", locale));
				case "ownerTeams" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.owner.teams.text", locale));
				case "latestComment" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.text", locale));
				case "commentBy" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.by.text", locale));
				case "commentDate" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.date.text", locale));
				case "createdBy" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.created.by", locale));
				case "created" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.created.date", locale));
				case "modifiedBy" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.modified.by", locale));
				case "modified" -> colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.modified.date", locale));
				}
			}
		}
		// Grade headers always follow every other column, wherever the grade keys sit in the view
		// list.
		addGradeHeader(view, colnum, headerRow, headerRow2, headerStyle, sheet, locale);
		return rownum;
	}
	
	/**
	 * Parses the id after the prefix from every custom column key, loads those fields and keeps
	 * the ones that are active or in use. Returns an empty list when the view reports no custom
	 * fields selected; every builder then skips custom columns.
	 */
	private List<CustomField> getCustomFieldsFromViewColumns(Long companyId, ObjectiveViewVo view) {
		List<CustomField> customFieldsActiveOrInUse = new ArrayList<>();
		List<Long> customFieldIds = new ArrayList<>();
		if (view.isCustomFieldsSelected()) {
			for (String column : view.getColumns()) {
				if (column.startsWith(CUST_FIELD_PREFIX)) {
					column = column.substring(CUST_FIELD_PREFIX.length());
					customFieldIds.add(Long.parseLong(column));
				}
			}
			List<CustomField> customFields = customFieldService.findByIds(companyId, customFieldIds, null,
					new CustomFieldConverterConfig());
			customFieldsActiveOrInUse = customFields.stream()
					.filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
					.collect(Collectors.toList());
		}
		return customFieldsActiveOrInUse;
	}

	/**
	 * Adds a header cell only when the setting is on; otherwise colnum comes back unchanged and
	 * later columns move one place left, matching setColumnValueBasedOnSetting in the rows.
	 */
	private int addColumnHeaderBasedOnSetting(boolean setting, int colnum, Row headerRow, CellStyle headerStyle, Sheet sheet, String columnName) {
		if (setting) {
			colnum = addHeader(colnum, headerRow, headerStyle, sheet, columnName);
		}
		return colnum;
	}

	/**
	 * Writes the grade block header: a grades label at the first grade column on row 0, and one
	 * sub-label on row 1 for each grade key in view order. The first grade key reuses the starting
	 * column, and each later one first moves one column right through addGradeFirstHeader.
	 * Example: starting at column 10 with gradedBy then grades, gradedBy lands in 10 and grades in
	 * 11, colnum ends at 11, the final increment makes it 12, and columns 10 to 11 of row 0 are
	 * merged.
	 */
	private void addGradeHeader(ObjectiveViewVo view, int colnum, Row headerRow, Row headerRow2, CellStyle headerStyle, Sheet sheet, String locale) {
		if(isGradeColumn(view)) {
			int gradeColStart = colnum;
			Cell gradesHeadCell = headerRow.createCell(colnum);
			gradesHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grades", locale));
			gradesHeadCell.setCellStyle(headerStyle);
			// Stays false until the first grade sub-label is written, so only later sub-labels
			// advance the column.
			boolean addFirstCell = false;
			
			for(String viewColumn : view.getColumns()) {
				switch(viewColumn) {
				case "gradedBy" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);				
					Cell gradedByHeadCell  = headerRow2.createCell(colnum);
					gradedByHeadCell.setCellStyle(headerStyle);
					gradedByHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.graded.by", locale));
					addFirstCell = true;
				}
				case "gradedOn" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
					Cell gradedDateHeadCell = headerRow2.createCell(colnum);
					gradedDateHeadCell.setCellStyle(headerStyle);
					gradedDateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.graded.on", locale));
					addFirstCell = true;
				}
				case "gradeModifiedBy" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
					Cell gradeModifiedByHeadCell  = headerRow2.createCell(colnum);
					gradeModifiedByHeadCell.setCellStyle(headerStyle);
					gradeModifiedByHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.modified.by", locale));
					addFirstCell = true;
				}
				case "gradeModifiedOn" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
					Cell gradeModifiedDateHeadCell = headerRow2.createCell(colnum);
					gradeModifiedDateHeadCell.setCellStyle(headerStyle);
					gradeModifiedDateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.modified.on", locale));
					addFirstCell = true;
				}
				case "grades" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
					Cell avgGradeHeadCell = headerRow2.createCell(colnum);
					avgGradeHeadCell.setCellStyle(headerStyle);
					avgGradeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade", locale));
					addFirstCell = true;
				}
				case "gradesRemark" -> {
					colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
					Cell gradeCommentHeadCell = headerRow2.createCell(colnum);
					gradeCommentHeadCell.setCellStyle(headerStyle);
					gradeCommentHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.comments", locale));
					addFirstCell = true;
				}
				}
			}
			// With a single grade key colnum never moved, so a spare empty column is added to give
			// the merge at least two cells, because a merged region of one cell is not valid.
			// Example: start 10 with only grades puts the sub-label at 10, the spare cells at 11,
			// and the merge spans 10 to 11.
			if(gradeColStart == colnum) {			
				colnum++;
				headerRow.createCell(colnum);
				headerRow2.createCell(colnum);
			}
			// Moves past the last written column so the merge end, colnum - 1, is that column.
			colnum++;
			sheet.addMergedRegion(new CellRangeAddress(0, 0, gradeColStart, colnum - 1));
		}
	}

	/**
	 * For every grade key after the first, advances colnum and adds a styled empty row-0 cell
	 * there, so the merged grades label covers styled cells.
	 */
	private int addGradeFirstHeader(boolean addFirstCell, Row headerRow, int colnum, CellStyle headerStyle) {
		if(addFirstCell) {
			colnum++;
			Cell gradesHeadCell1 =  headerRow.createCell(colnum);
			gradesHeadCell1.setCellStyle(headerStyle);
		}
		return colnum;
	}

	/**
	 * True when the view has any grade key; it decides both the grade header block and whether
	 * rows get grade cells.
	 */
	private boolean isGradeColumn(ObjectiveViewVo view) {
		return CollectionUtils.isNotEmpty(view.getColumns()) && (view.getColumns().contains("gradedOn")
				|| view.getColumns().contains("gradedBy")
				|| view.getColumns().contains("gradeModifiedOn")
				|| view.getColumns().contains("gradeModifiedBy")
				|| view.getColumns().contains("grades")
				|| view.getColumns().contains("gradesRemark"));
	}

	/**
	 * Writes one header cell at colnum, merged across rows 0 and 1, and returns the next column.
	 */
	private int addHeader(int colnum, Row headerRow, CellStyle headerStyle, Sheet sheet, String columnName) {
		Cell cell = headerRow.createCell(colnum++);
		cell.setCellValue(columnName);
		cell.setCellStyle(headerStyle);
		sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));
		return colnum;
	}

	/**
	 * Writes the data rows from rownum on: for each objective its row (plus extra rows for further
	 * grades), then each key result row with its grade rows and action rows. With no objectives it
	 * returns before styles are created, leaving only the header.
	 */
	private void createRows(HSSFWorkbook workbook, Sheet sheet, List<Objective> objectives, int rownum, Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {
		if(objectives.isEmpty()) return;
		// Styles are built once and shared through argMap instead of per cell, since an .xls
		// workbook holds a limited number of cell styles.
		CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
		CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
		Long companyId = (Long) argMap.get(COMPANY_ID);
		CellStyle dateCellStyle = ExportUtil.getDMYCellStyle(companyId, workbook);
		argMap.put(CELL_STYLE, cellStyle);
		argMap.put(NUM_CELL_STYLE, numCellStyle);
		argMap.put(DATE_CELL_STYLE, dateCellStyle);
		List<ConfidenceStatus> confStatusSettings = (List<ConfidenceStatus>) argMap.get(CONF_STATUS_SETTING);
		for(Objective objective : objectives) {
			rownum = createObjectiveRow(objective, sheet, confStatusSettings, rownum, argMap, view, customFields);
			rownum = createKrRows(objective, sheet, confStatusSettings, rownum, argMap, view, customFields);
		}
	}

	/**
	 * Writes the objective row at rownum and returns the next free row index, which lies past any
	 * extra grade rows that addObjectiveGrade creates. Each view key writes exactly as many cells
	 * as the header reserved for it.
	 */
	private int createObjectiveRow(Objective o, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum, Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {
		Long companyId = (Long) argMap.get(COMPANY_ID);
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean) argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean) argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean) argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());

		// rownum now points past this row, which is why the merge below uses rownum - 1.
		Row row = sheet.createRow(rownum++);
		int colnum = 0;
		Cell typeCell = row.createCell(colnum++);
		// The type label comes from the objective type and, when a team is set, that team's label.
		String objType = Common.getObjLevelDisplayName(companyId, o.getType(), Optional.ofNullable(o.getTeam()).map(Team::getLabel).orElse(null));
		typeCell.setCellValue(objType);
		typeCell.setCellStyle(cellStyle);
		
		if(CollectionUtils.isNotEmpty(view.getColumns())) {
			for(String viewColumn : view.getColumns()) {
				// A custom column gets a cell only if its field is in the active-or-used list,
				// mirroring the header.
				if(viewColumn.startsWith(CUST_FIELD_PREFIX)) {
					Long custFieldId = Long.parseLong(viewColumn.substring(CUST_FIELD_PREFIX.length()));
					Optional<CustomField> custField = customFields.stream().filter(cf -> cf.getId().equals(custFieldId)).findFirst();
					if(custField.isPresent()) {
						colnum = createObjCustomFieldsRowsData(o, locale, argMap, row, colnum, custFieldId);
					}
					continue;
				}
				switch(viewColumn) {
				// The id shows as "OBJ-" followed by the serial number, e.g. "OBJ-42".
				case "id" ->
					colnum = setColumnValue(row, colnum, true, "OBJ-" + o.getSrNo(), numCellStyle);
				case "title" ->
					colnum = setColumnValue(row, colnum, false, o.getTitle(), cellStyle);
				case "unit" ->
					colnum = setColumnValueBasedOnSetting(unitsEnabled, row, colnum, false, (o.getUnit() != null ? o.getUnit().getName() : ""), cellStyle);
				case "description" -> {
					String description = adfRenderService.jsonToText(o.getDescription());
					colnum = setColumnValue(row, colnum, false, description, cellStyle);
				}
				case "contributingToId" -> {
					List<String> contributingToIds = getContributingToIds(o);
					colnum = setColumnValue(row, colnum, false, String.join(", ", contributingToIds), cellStyle);
				}
				case "contributingToTitle" -> {
					List<String> contributingToTitles = getContributingToTitles(o);
					colnum = setColumnValue(row, colnum, false, String.join(", ", contributingToTitles), cellStyle);
				}
				// Owner display name followed by the suffix that ExportUtil.getUserStatusTitle
				// returns for the owner's status.
				case "owner" -> {
					String displayVal = o.getOwner().getDisplayName()
							+ ExportUtil.getUserStatusTitle(o.getOwner().getStatus(), locale);
					colnum = setColumnValue(row, colnum, false, displayVal, cellStyle);
				}
				// An objective shows its localized status in the first cell and merges it across
				// the three status columns on this row only.
				case "status" -> {
					int statusColStart = colnum;
					Cell statusCell = row.createCell(colnum++);
					statusCell.setCellStyle(cellStyle);
					statusCell.setCellValue(i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(o.getStatus()), locale));
					Cell statusCell1 = row.createCell(colnum++);
					statusCell1.setCellStyle(cellStyle);
					Cell statusCell2 = row.createCell(colnum++);
					statusCell2.setCellStyle(cellStyle);
					sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
				}
				case "progress" ->
					colnum = setColumnValue(row, colnum, true, o.getProgress().toString(), numCellStyle);
				case "objectiveCycle" -> 
					colnum = setColumnValue(row, colnum, false, o.getObjectiveCycle().getTitle(), cellStyle);
				case "startDate" -> 
					colnum = setDateColumnValue(row, colnum, o.getStartDate(), dateCellStyle);
				case "dueDate" -> 
					colnum = setDateColumnValue(row, colnum, o.getDueDate(), dateCellStyle);
				case "team" -> 
					colnum = setTeamColumnValue(row, colnum, o, cellStyle, locale);
				case "labels" -> {
					List<String> labelNames = Optional.ofNullable(o.getLabels()).orElse(Collections.emptySet()).stream()
							.map(Label::getName).collect(Collectors.toList());
					String joined = String.join(", ", labelNames);
					colnum = setColumnValue(row, colnum, false, joined, cellStyle);
				}
				// Lists the weights of the objectives in the source list, e.g. weights 30 and 70
				// give "30, 70"; the cell is written only when weights are shown.
				case "weight" -> {
					List<Long> contributingToweight = Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream()
							.map(Objective::getWeightage).collect(Collectors.toList());
					colnum = setColumnValueBasedOnSetting(showWeight, row, colnum, false, StringUtils.join(contributingToweight, ", "), cellStyle);
				}
				case "lastPunchIn" -> colnum = setColumnValue(row, colnum, false, (o.getPunchInTime() != null ?  DateFormatter.formatCompleteDate(o.getPunchInTime()) : ""), dateCellStyle);
				case "confidenceStatus" -> {
					// Looks up the configured name whose confidence status type equals the
					// objective's; with no match the cell is empty.
					String confStatusLabel = confStatusSettings.stream().filter(s -> s.getConfStatusType().equals(o.getConfStatus())).findFirst().map(ConfidenceStatus::getName).orElse("");
					colnum = setColumnValue(row, colnum, false, confStatusLabel, cellStyle);
				}
				// Writes a numeric score when one is set and a blank cell otherwise; writes no
				// cell at all when scoring is off.
				case "confidenceScore" -> colnum = setConfidenceScoreColumnValue(confScoreEnabled, row, colnum, numCellStyle, o.getConfScore());
				// getVisibility maps the code; codes it does not list give an empty cell.
				case "visibility" -> colnum = setColumnValue(row, colnum, false, getVisibility(o.getVisibility().intValue(), locale), cellStyle);
				case "ownerTeams" -> colnum = setColumnValue(row, colnum, false, getOwnerTeams(o.getOwner(), locale), cellStyle);
				// Passing null for the key result selects the comments made on the objective
				// itself.
				case "latestComment" -> colnum = setColumnValue(row, colnum, false, getLatestComment(o, null), cellStyle);
				case "commentBy" -> colnum = setColumnValue(row, colnum, false, getLatestCommentBy(o, null, locale), cellStyle);
				case "commentDate" -> {
					Date cDate = getLatestCommentDate(o, null);
					colnum = setCreatedModifiedColumnValue(row, colnum, cDate, dateCellStyle);
				}
				case "createdBy" -> colnum = setCreatedByModifiedByColumnValue(row, colnum, o.getCreatedByUser(), cellStyle, locale);
				case "created" -> colnum = setCreatedModifiedColumnValue(row, colnum, o.getCreated(), dateCellStyle);
				case "modifiedBy" -> colnum = setCreatedByModifiedByColumnValue(row, colnum, o.getModifiedByUser(), cellStyle, locale);
				case "modified" -> colnum = setCreatedModifiedColumnValue(row, colnum, o.getModified(), dateCellStyle);
				}
			}
		}
		// Grade cells start at the column after the last regular cell; extra grades may add rows,
		// so the updated rownum is returned.
		rownum = addObjectiveGrade(o, colnum, rownum, row, sheet, view, argMap);
		return rownum;
	}

	/**
	 * Writes exactly one cell for a custom column on an objective row: the formatted value when
	 * the objective has a value for this field that is not tied to a key result, otherwise an
	 * empty styled cell. Values of multi-select and multi-user fields are first gathered across
	 * all of the objective's entries for the field.
	 */
	private int createObjCustomFieldsRowsData(Objective o, String locale, Map<String, Object> argMap, Row row, int colnum, Long custFieldId) {
		if(o.getOkrCustomFields() != null && !o.getOkrCustomFields().isEmpty()) {
			List<String> selectedOptions = new ArrayList<>();
			List<String> selectedUsers = new ArrayList<>();
			setMultiSelectOptionsAndUsers(o, locale, custFieldId, selectedOptions, selectedUsers);
			Optional<OkrCustomField> ocf = o.getOkrCustomFields().stream()
					.filter(c -> c.getCustomField().getId().equals(custFieldId)).findFirst();
			// Only the first entry for the field id is checked; it must have no key result and
			// hold a non-blank string, or a long, date or double value.
			if(ocf.isPresent() && ocf.get().getKeyResult() == null 
					&& (StringUtils.isNotBlank(ocf.get().getStringValue()) || ocf.get().getLongValue() != null || ocf.get().getDatetimeValue() != null || ocf.get().getDoubleValue() != null)) {
				colnum = createOkrCustomFieldCellDataForObjKr(locale, argMap, row, colnum, selectedOptions, selectedUsers, ocf);
			} else {
				colnum =  setColumnValue(row, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
			}
		} else {
			colnum =  setColumnValue(row, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
		}
		return colnum;
	}

	/**
	 * Formats one custom field value by field type and writes it at colnum. Single-line text goes
	 * in as stored, multi-line text is rendered to plain text by adfRenderService.jsonToText, a
	 * single select resolves its option id to the option name, numbers use the double's text form
	 * and dates go in as date cells. Multi-valued types use the names gathered beforehand, joined
	 * with ", ". A type with no case here writes no cell.
	 */
	private int createOkrCustomFieldCellDataForObjKr(String locale, Map<String, Object> argMap, Row row, int colnum, List<String> selectedOptions,
			List<String> selectedUsers, Optional<OkrCustomField> ocf) {
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		if(ocf.isPresent()) {
			CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(ocf.get().getCustomField().getType());
			switch(type) {
			case SINGLE_LINE_TEXT -> colnum =  setColumnValue(row, colnum, false, ocf.get().getStringValue(), cellStyle);
			case MULTI_LINE_TEXT -> {
				String text = adfRenderService.jsonToText(ocf.get().getStringValue());
				colnum =  setColumnValue(row, colnum, false, text, cellStyle);
			}
			case SINGLE_SELECT_LIST -> {
				// A single select keeps the chosen option id in the long value; an id with no
				// matching option gives an empty cell.
				Optional<CustomFieldOption> selOption = ocf.get().getCustomField().getOptions().stream().filter(opt -> opt.getId().equals(ocf.get().getLongValue())).findFirst();
				colnum =  setColumnValue(row, colnum, false, selOption.isPresent() ? selOption.get().getName() : "", cellStyle);
			}
			case MULTI_SELECT_LIST -> {
				String joinedOptionsList = String.join(", ", selectedOptions);
				colnum =  setColumnValue(row, colnum, false, joinedOptionsList, cellStyle);
			}
			// Example: a double of 2.5 is written as the text "2.5" with the numeric style.
			case NUMBER -> colnum =  setColumnValue(row, colnum, true, ocf.get().getDoubleValue().toString(), numCellStyle);
			case DATE_PICKER -> {
				colnum =  setDateColumnValue(row, colnum, ocf.get().getDatetimeValue(), dateCellStyle);
			}
			case SINGLE_USER_PICKER -> {
				String displayVal = ocf.get().getUserValue().getDisplayName()
						+ ExportUtil.getUserStatusTitle(ocf.get().getUserValue().getStatus(), locale);
				colnum =  setColumnValue(row, colnum, false, displayVal, cellStyle);
			}
			case MULTI_USER_PICKER -> {
				String joinedUsersList = String.join(", ", selectedUsers);
				colnum =  setColumnValue(row, colnum, false, joinedUsersList, cellStyle);
			}
			default -> { }
			}
		}
		return colnum;
	}

	/**
	 * Gathers the display values of a multi-select or multi-user field for the objective itself:
	 * an entry counts only if it has one of those two types, belongs to this objective, has no key
	 * result and matches the field id. Each counted entry adds at most one name.
	 */
	private void setMultiSelectOptionsAndUsers(Objective o, String locale, Long custFieldId, List<String> selectedOptions, List<String> selectedUsers) {
		for (OkrCustomField okrCf : o.getOkrCustomFields()) {
			if (!(okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_SELECT_LIST.value()
					|| okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_USER_PICKER.value())
					|| !okrCf.getObjective().getId().equals(o.getId()) || okrCf.getKeyResult() != null
					|| !okrCf.getCustomField().getId().equals(custFieldId)) {
				continue;
			}
			createOptionsAndUsersList(locale, selectedOptions, selectedUsers, okrCf);
		}
	}

	/**
	 * Adds one name for an entry: for multi-select the name of the option whose id equals the long
	 * value, for multi-user the user's display name plus status suffix. An entry with a null long
	 * or user value, or with an option id not among the field's options, adds nothing.
	 */
	private void createOptionsAndUsersList(String locale, List<String> selectedOptions, List<String> selectedUsers,
			OkrCustomField okrCf) {
		if (okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_SELECT_LIST.value()
				&& okrCf.getLongValue() != null) {
			Optional<CustomFieldOption> selOption = okrCf.getCustomField().getOptions().stream()
					.filter(opt -> opt.getId().equals(okrCf.getLongValue())).findFirst();
			if (selOption.isPresent()) {
				selectedOptions.add(selOption.get().getName());
			}
		} else if (okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_USER_PICKER.value()
				&& okrCf.getUserValue() != null) {
			String displayVal = okrCf.getUserValue().getDisplayName()
					+ ExportUtil.getUserStatusTitle(okrCf.getUserValue().getStatus(), locale);
			selectedUsers.add(displayVal);
		}
	}
	
	/**
	 * Grade cells are added to an objective row only when the view has a grade column.
	 */
	private int addObjectiveGrade(Objective o, int colnum, int rownum, Row row, Sheet sheet, ObjectiveViewVo view, Map<String, Object> argMap) {
		if(isGradeColumn(view)) {
			rownum = createObjGradeCells(o, colnum, rownum, row, sheet, argMap, view);
		}
		return rownum;
	}

	/**
	 * Writes the date as text formatted by DateFormatter.formatCompleteDate, not as a date value;
	 * a null date leaves the cell empty but styled. Returns the next column.
	 */
	private int setCreatedModifiedColumnValue(Row row, int colnum, Date date, CellStyle dateCellStyle) {
		Cell createdDateCell = row.createCell(colnum++);
		if (date != null) {
			createdDateCell.setCellValue(DateFormatter.formatCompleteDate(date));
		}
		createdDateCell.setCellStyle(dateCellStyle);
		return colnum;
	}

	/**
	 * Writes the user's display name plus status suffix, or leaves an empty styled cell for a null
	 * user.
	 */
	private int setCreatedByModifiedByColumnValue(Row row, int colnum, User user, CellStyle cellStyle, String locale) {
		Cell createdByCell = row.createCell(colnum++);
		if (user != null) {
			createdByCell.setCellValue(user.getDisplayName() + ExportUtil.getUserStatusTitle(user.getStatus(), locale));
		}
		createdByCell.setCellStyle(cellStyle);
		return colnum;
	}

	/**
	 * When scoring is off, writes nothing and returns colnum unchanged, matching the absent header
	 * cell.
	 */
	private int setConfidenceScoreColumnValue(boolean confScoreEnabled, Row row, int colnum, CellStyle numCellStyle, Double confScore) {
		if (confScoreEnabled) {
			Cell confidenceScoreCell = row.createCell(colnum++);
			if (confScore != null) {
				confidenceScoreCell.setCellType(CellType.NUMERIC);
				confidenceScoreCell.setCellValue(confScore.doubleValue());
			} else {
				confidenceScoreCell.setCellType(CellType.BLANK);
			}
			confidenceScoreCell.setCellStyle(numCellStyle);
		}
		return colnum;
	}

	/**
	 * The team cell is filled only for team-type objectives that have a team, using getTeamName;
	 * otherwise it stays empty. Key result and action rows pass their parent objective, so they
	 * show its team.
	 */
	private int setTeamColumnValue(Row row, int colnum, Objective o, CellStyle cellStyle, String locale) {
		Cell teamCell = row.createCell(colnum++);
		teamCell.setCellStyle(cellStyle);
		if(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(o.getType()) && o.getTeam() != null){
			String teamName = getTeamName(o.getTeam(), locale);
			teamCell.setCellValue(teamName);
		}
		return colnum;
	}

	/**
	 * Unlike setCreatedModifiedColumnValue, this stores a date value whose display comes from the
	 * cell style; a null date leaves the cell empty.
	 */
	private int setDateColumnValue(Row row, int colnum, Date date, CellStyle cellStyle) {
		Cell startCell = row.createCell(colnum++);
		startCell.setCellStyle(cellStyle);
		Optional.ofNullable(date).ifPresent(startCell::setCellValue);
		return colnum;
	}

	/**
	 * Builds "OBJ-" ids for the objectives in the source list, e.g. serials 3 and 8 give "OBJ-3"
	 * and "OBJ-8"; a null list gives an empty list.
	 */
	private List<String> getContributingToIds(Objective o) {
		return Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream()
				.map(Objective::getSrNo).map(srNo -> "OBJ-" + srNo).collect(Collectors.toList());
	}

	private List<String> getContributingToTitles(Objective o) {
		return Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream()
				.map(Objective::getTitle).collect(Collectors.toList());
	}

	/**
	 * Writes value with the given style at colnum and returns colnum + 1. Every row builder chains
	 * these returns, so each call uses exactly one column.
	 */
	private int setColumnValue(Row row, int colnum, boolean isNumericColumn, String value, CellStyle cellStyle) {
		Cell cell = row.createCell(colnum++);
		if (isNumericColumn) {
			cell.setCellType(CellType.NUMERIC);
		}
		cell.setCellValue(value);
		cell.setCellStyle(cellStyle);
		return colnum;
	}

	/**
	 * Writes the objective's own grades, those without a key result, starting at colnum. The first
	 * grade shares the objective row; each later grade gets a new row whose leading columns are
	 * styled blanks, so with grade cells starting at column 12 the second grade row has blanks in
	 * columns 0 to 11. Returns rownum advanced by the extra rows. When the objective has no grades
	 * at all, empty grade cells go on the objective row.
	 */
	private int createObjGradeCells(Objective o, int colnum, int rownum, Row row, Sheet sheet, Map<String, Object> argMap, ObjectiveViewVo view) {
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		String locale = (String) argMap.get(LOCALE);
		List<ObjectiveGrade> grades = o.getGrades();
		if(CollectionUtils.isEmpty(grades)) {
			createEmptyGradeColumn(view, row, colnum, cellStyle, numCellStyle);
			return rownum;
		}
		Row gradeRow = row;
		int gradeRows = 0;
		// Grades tied to a key result are written on that key result's rows by createKrGradeCells
		// instead.
		for(ObjectiveGrade og : grades.stream().filter(grade -> grade.getKeyResult() == null).collect(Collectors.toList())) {
			int gradeColStart = colnum;
			if(gradeRows != 0) {
				gradeRow = sheet.createRow(rownum++);
				for(int grCnt = 0; grCnt < gradeColStart; grCnt++) {
					Cell dummyCell = gradeRow.createCell(grCnt);
					dummyCell.setCellStyle(cellStyle);
				}
			}
			++gradeRows;
			// Grade cells follow the view order of the grade keys, matching the header sub-labels.
			for(String viewColumn : view.getColumns()) {
				switch(viewColumn) {
				case "gradedBy" -> gradeColStart = setCreatedByModifiedByColumnValue(gradeRow, gradeColStart, og.getCreator(), cellStyle, locale);
				case "gradedOn" -> gradeColStart = setCreatedModifiedColumnValue(gradeRow, gradeColStart, og.getCreated(), dateCellStyle);
				case "gradeModifiedBy" -> gradeColStart = setCreatedByModifiedByColumnValue(gradeRow, gradeColStart, og.getModifiedByUser(), cellStyle, locale);
				case "gradeModifiedOn" -> gradeColStart = setCreatedModifiedColumnValue(gradeRow, gradeColStart, og.getModified(), dateCellStyle);
				// Example: obtained 3 and maximum 5 give "3 / 5".
				case "grades" -> gradeColStart = setColumnValue(gradeRow, gradeColStart, false, og.getGradeObtained() + " / " + og.getGradeMaxLimit(), cellStyle);
				case "gradesRemark" -> {
					String message = adfRenderService.jsonToText(og.getMessage());
					gradeColStart = setColumnValue(gradeRow, gradeColStart, false, message, cellStyle);
				}
				}
			}
		}
		return rownum;
	}

	/**
	 * Writes each key result row, then that key result's action rows directly below it, and
	 * returns the next free row; an objective without key results adds no rows.
	 */
	private int createKrRows(Objective o, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum, Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {
		if(CollectionUtils.isEmpty(o.getChildren())) return rownum;
		for(KeyResult kr : o.getChildren()) {
			rownum = createKrRow(o, kr, sheet, confStatusSettings, rownum, argMap, view, customFields);
			if(CollectionUtils.isNotEmpty(kr.getChildren())) {
				rownum = createKrActionRows(kr, sheet, rownum, argMap, o, view, customFields);
			}
		}
		return rownum;
	}

	/**
	 * Mirrors createObjectiveRow for a key result, with the same column keys and cell counts but
	 * key result values; cycle, labels and visibility get empty styled cells here. Returns the
	 * next free row, past any extra grade rows.
	 */
	private int createKrRow(Objective o, KeyResult kr, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum, Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean) argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean) argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean) argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		CellStyle krCellStyle = cellStyle;
		krCellStyle.setIndention((short)1);
		Row krRow = sheet.createRow(rownum++);
		int colnum = 0;
		Cell typeCell = krRow.createCell(colnum++);
		// The type label reads "<KR label> - <type label>", with the behavior label appended for
		// metric key results.
		StringBuilder typeCellValue = new StringBuilder();
		typeCellValue.append(i18n.getLocaleText("com.lantetia.apps.okr.kr", locale));
		typeCellValue.append(" - ");
		typeCellValue.append(i18n.getLocaleText(KeyResultsEnum.getTypeLabel(kr.getType()), locale));
		if(KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
			typeCellValue.append(" ");
			typeCellValue.append(i18n.getLocaleText(KeyResultBehaviorEnum.getBehaviorLabel(kr.getBehavior().intValue()), locale));
		}
		typeCell.setCellValue(typeCellValue.toString());
		typeCell.setCellStyle(krCellStyle);

		if(CollectionUtils.isNotEmpty(view.getColumns())) {
			for(String viewColumn : view.getColumns()) {
				if(viewColumn.startsWith(CUST_FIELD_PREFIX)) {
					Long custFieldId = Long.parseLong(viewColumn.substring(CUST_FIELD_PREFIX.length()));
					Optional<CustomField> custField = customFields.stream().filter(cf -> cf.getId().equals(custFieldId)).findFirst();
					if(custField.isPresent()) {
						colnum = createKrCustomFieldsRowsData(kr, locale, argMap, krRow, colnum, custFieldId);
					}
					continue;
				}
				switch(viewColumn) {
				case "id" -> colnum = setColumnValue(krRow, colnum, true, "KR-" + kr.getSrNo(), numCellStyle);
				case "title" -> colnum = setColumnValue(krRow, colnum, false, getKrTitle(kr), cellStyle);
				case "unit" -> colnum = setColumnValueBasedOnSetting(unitsEnabled, krRow, colnum, false, "", cellStyle);
				case "description" -> {
					String description = adfRenderService.jsonToText(getKrDescription(kr));
					colnum = setColumnValue(krRow, colnum, false, description, cellStyle);
				}
				// A key result's contributes-to id and title are those of its parent objective.
				case "contributingToId" -> colnum = setColumnValue(krRow, colnum, false, "OBJ-" + kr.getObjective().getSrNo(), cellStyle);
				case "contributingToTitle" -> colnum = setColumnValue(krRow, colnum, false, kr.getObjective().getTitle(), cellStyle);
				case "owner" -> colnum = setColumnValue(krRow, colnum, false, getKrOwner(kr, locale), cellStyle);
				// createKrStatusCells fills the three status columns by key result type; rownum
				// already points past krRow, as its merge expects.
				case "status" -> colnum = createKrStatusCells(sheet, kr, krRow, colnum, rownum, argMap);
				case "progress" -> colnum = setColumnValue(krRow, colnum, true, kr.getProgress().toString(), numCellStyle);
				case "objectiveCycle" -> {
					Cell cycleCell = krRow.createCell(colnum++);
					cycleCell.setCellStyle(cellStyle);
				}
				case "startDate" -> colnum = setDateColumnValue(krRow, colnum, kr.getStartDate(), dateCellStyle);
				case "dueDate" -> colnum = setDateColumnValue(krRow, colnum, kr.getDueDate(), dateCellStyle);
				case "team" -> colnum = setTeamColumnValue(krRow, colnum, o, cellStyle, locale);
				case "labels" -> {
					Cell labelsCell = krRow.createCell(colnum++);
					labelsCell.setCellStyle(cellStyle);
				}
				// The weight column shows the key result's own weightage, only when weights are
				// shown.
				case "weight" -> colnum = setColumnValueBasedOnSetting(showWeight, krRow, colnum, true, kr.getWeightage().toString(), numCellStyle);
				case "lastPunchIn" -> colnum = setColumnValue(krRow, colnum, false, (kr.getPunchInTime() != null ?  DateFormatter.formatCompleteDate(kr.getPunchInTime()) : ""), dateCellStyle);
				case "confidenceStatus" -> {
					String confStatusLabel = confStatusSettings.stream().filter(s -> s.getConfStatusType().equals(kr.getConfStatus())).findFirst().map(ConfidenceStatus::getName).orElse("");
					// The status name is written only when confidence scoring is on; otherwise the
					// cell exists but is empty, keeping the column aligned with its header.
					colnum = setColumnValue(krRow, colnum, false, (confScoreEnabled ? confStatusLabel : ""), cellStyle);
				}
				case "confidenceScore" -> colnum = setConfidenceScoreColumnValue(confScoreEnabled, krRow, colnum, numCellStyle, kr.getConfScore());
				case "visibility" -> {
					Cell visibilityCell = krRow.createCell(colnum++);
					visibilityCell.setCellStyle(cellStyle);
				}
				case "ownerTeams" -> colnum = setColumnValue(krRow, colnum, false, getOwnerTeams(kr.getOwner(), locale), cellStyle);
				case "latestComment" -> colnum = setColumnValue(krRow, colnum, false, getLatestComment(o, kr), cellStyle);
				case "commentBy" -> colnum = setColumnValue(krRow, colnum, false, getLatestCommentBy(o, kr, locale), cellStyle);
				case "commentDate" -> {
					Date cDate = getLatestCommentDate(o, kr);
					colnum = setCreatedModifiedColumnValue(krRow, colnum, cDate, dateCellStyle);
				}
				case "createdBy" -> colnum = setCreatedByModifiedByColumnValue(krRow, colnum, kr.getCreatedByUser(), cellStyle, locale);
				case "created" -> colnum = setCreatedModifiedColumnValue(krRow, colnum, kr.getCreated(), dateCellStyle);
				case "modifiedBy" -> colnum = setCreatedByModifiedByColumnValue(krRow, colnum, kr.getModifiedByUser(), cellStyle, locale);
				case "modified" -> colnum = setCreatedModifiedColumnValue(krRow, colnum, kr.getModified(), dateCellStyle);
				}
			}
		}
		// Passes the first grade column to createKrGradeCells through the map instead of as a
		// parameter.
		argMap.put(COLNUM, colnum);
		rownum = addKRGrade(sheet, o, kr, krRow, rownum, argMap, view);
		return rownum;
	}

	/**
	 * Works like createObjCustomFieldsRowsData for a key result: multi values are gathered from
	 * entries tied to this key result and field, and the first entry for the field must be tied to
	 * a key result and hold a value; otherwise one empty cell is written.
	 */
	private int createKrCustomFieldsRowsData(KeyResult kr, String locale, Map<String, Object> argMap, Row krRow, int colnum, Long custFieldId) {
		if(kr.getOkrCustomFields() != null && !kr.getOkrCustomFields().isEmpty()) {
			List<String> selectedOptions = new ArrayList<>();
			List<String> selectedUsers = new ArrayList<>();
			for(OkrCustomField okrCf : kr.getOkrCustomFields()) {
				if(!(okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_SELECT_LIST.value() 
						|| okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_USER_PICKER.value()) 
						|| okrCf.getKeyResult() == null || !okrCf.getKeyResult().getId().equals(kr.getId()) || !okrCf.getCustomField().getId().equals(custFieldId)) {
					continue;
				}
				createOptionsAndUsersList(locale, selectedOptions, selectedUsers, okrCf);
			}
			Optional<OkrCustomField> ocf = kr.getOkrCustomFields().stream()
					.filter(c -> c.getCustomField().getId().equals(custFieldId)).findFirst();
			if(ocf.isPresent() && ocf.get().getKeyResult() != null 
					&& (StringUtils.isNotBlank(ocf.get().getStringValue()) || ocf.get().getLongValue() != null || ocf.get().getDatetimeValue() != null || ocf.get().getDoubleValue() != null)) {
				colnum = createOkrCustomFieldCellDataForObjKr(locale, argMap, krRow, colnum, selectedOptions, selectedUsers, ocf);
			} else {
				colnum = setColumnValue(krRow, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
			}
		} else {
			colnum =  setColumnValue(krRow, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
		}
		return colnum;
	}

	/**
	 * Grade cells for a key result are added only when the view has a grade column.
	 */
	private int addKRGrade(Sheet sheet, Objective o, KeyResult kr, Row krRow, int rownum, Map<String, Object> argMap, ObjectiveViewVo view) {
		if(isGradeColumn(view)) {
			rownum = createKrGradeCells(sheet, o, kr, krRow, rownum, argMap, view);
		}
		return rownum;
	}

	/**
	 * Writes the grades whose key result id equals this key result's, taken from the parent
	 * objective's grade list, starting at the column stored under COLNUM. The first such grade
	 * shares the key result row and later ones get new rows with blank leading cells, as in
	 * createObjGradeCells. If the objective has no grades, empty grade cells go on the key result
	 * row.
	 */
	private int createKrGradeCells(Sheet sheet, Objective o, KeyResult kr, Row krRow, int rownum, Map<String,
			Object> cellStyleMap, ObjectiveViewVo view) {
		List<ObjectiveGrade> grades = o.getGrades();
		String locale = (String) cellStyleMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) cellStyleMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) cellStyleMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) cellStyleMap.get(DATE_CELL_STYLE);
		int colnum = (int) cellStyleMap.get(COLNUM);
		if(CollectionUtils.isEmpty(grades)) {
			createEmptyGradeColumn(view, krRow, colnum, cellStyle, numCellStyle);
			return rownum;
		}
		Row krGradeRow = krRow;
		int gradeRows = 0;
		// Grades without a key result or for other key results are skipped here.
		for(ObjectiveGrade og : grades.stream().filter(grade -> grade.getKeyResult() != null && kr.getId().equals(grade.getKeyResult().getId())).collect(Collectors.toList())) {
			int gradeColStart = colnum;
			if(gradeRows != 0) {
				krGradeRow = sheet.createRow(rownum++);
				for(int grCnt = 0; grCnt < gradeColStart; grCnt++) {
					Cell dummyCell = krGradeRow.createCell(grCnt);
					dummyCell.setCellStyle(cellStyle);
				}
			}
			++gradeRows;
			for(String viewColumn : view.getColumns()) {
				switch(viewColumn) {
				case "gradedBy" -> gradeColStart = setCreatedByModifiedByColumnValue(krGradeRow, gradeColStart, og.getCreator(), cellStyle, locale);
				case "gradedOn" -> gradeColStart = setCreatedModifiedColumnValue(krGradeRow, gradeColStart, og.getCreated(), dateCellStyle);
				case "gradeModifiedBy" -> gradeColStart = setCreatedByModifiedByColumnValue(krGradeRow, gradeColStart, og.getModifiedByUser(), cellStyle, locale);
				case "gradeModifiedOn" -> gradeColStart = setCreatedModifiedColumnValue(krGradeRow, gradeColStart, og.getModified(), dateCellStyle);
				case "grades" -> gradeColStart = setColumnValue(krGradeRow, gradeColStart, false, og.getGradeObtained() + " / " + og.getGradeMaxLimit(), cellStyle);
				case "gradesRemark" -> {
					String message = adfRenderService.jsonToText(og.getMessage());
					gradeColStart = setColumnValue(krGradeRow, gradeColStart, false, message, cellStyle);
				}
				}
			}
		}
		return rownum;
	}

	/**
	 * Writes one empty cell per grade key in view order, so rows without grades still fill the
	 * grade columns.
	 */
	private void createEmptyGradeColumn(ObjectiveViewVo view, Row krRow, int colnum, CellStyle cellStyle, CellStyle numCellStyle) {
		for(String viewColumn : view.getColumns()) {
			switch(viewColumn) {
			case "gradedBy" -> colnum = setColumnValue(krRow, colnum, false, "", cellStyle);
			case "gradedOn" -> colnum = setColumnValue(krRow, colnum, false, "", numCellStyle);
			case "gradeModifiedBy" -> colnum = setColumnValue(krRow, colnum, false, "", cellStyle);
			case "gradeModifiedOn" -> colnum = setColumnValue(krRow, colnum, false, "", numCellStyle);
			case "grades" -> colnum = setColumnValue(krRow, colnum, false, "", cellStyle);
			case "gradesRemark" -> colnum = setColumnValue(krRow, colnum, false, "", cellStyle);
			}
		}
	}

	/**
	 * Fills the three status columns for a key result. Metric results write the original, current
	 * and target values as three numeric cells without a merge; to-do results show the localized
	 * to-do status; issue-type results show statusName from the issue details JSON; any other type
	 * shows the raw issue details text. The non-metric cases merge the three cells on this row.
	 */
	private int createKrStatusCells(Sheet sheet, KeyResult kr, Row krRow, int colnum, int rownum, Map<String, Object> argMap) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		if(KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(numCellStyle);
			statusCell.setCellValue(kr.getOriginalValue().doubleValue());
			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(numCellStyle);
			statusCell1.setCellValue(kr.getCurrentValue().doubleValue());
			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(numCellStyle);
			statusCell2.setCellValue(kr.getTargetRange());
		} else if(KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			// The to-do status is looked up by the name stored in the issue details; a name with
			// no match gives an empty cell.
			TodoStatusEnum status = TodoStatusEnum.getByName(kr.getIssueDetails());
			statusCell.setCellValue(status != null ? i18n.getLocaleText(status.getI18nKey(), locale) : "");
			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);
			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);
			sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
		} else if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())){
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			statusCell.setCellValue(getValueFromIssueDetails(kr.getIssueDetails(), "statusName"));
			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);
			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);
			sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
		} else {
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			statusCell.setCellValue(kr.getIssueDetails());
			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);
			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);
			sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
		}
		return colnum;
	}
	
	/**
	 * Issue-type key results get the issueSummary from their issue details JSON appended after a
	 * space; other types keep the stored title.
	 */
	private String getKrTitle(KeyResult kr) {
		String krTitle = kr.getTitle();
		if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			krTitle = krTitle +" "+ getValueFromIssueDetails(kr.getIssueDetails(), "issueSummary");
		}
		return krTitle;
	}
	
	/**
	 * Issue-type key results take textDescription from their issue details JSON; others render the
	 * stored description to text. The caller passes the result through jsonToText once more.
	 */
	private String getKrDescription(KeyResult kr) {
		String description = kr.getDescription();
		if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			 description = getValueFromIssueDetails(kr.getIssueDetails(), "textDescription");
		} else {
			description = adfRenderService.jsonToText(description);
		}
		return description;
	}
	
	/**
	 * Returns the named top-level field of a JSON object as a string; blank input, JSON null, or a
	 * missing or null field gives "". Input that parses to something other than an object makes
	 * getAsJsonObject throw, and exportOkrs then rethrows it as IllegalStateException.
	 */
	private String getValueFromIssueDetails(String issueDetails, String field) {
		String statusStr = "";
		if(StringUtils.isNotBlank(issueDetails)) {
			JsonElement issueDetailsJson = new JsonParser().parse(issueDetails);
			if(issueDetailsJson != null && !issueDetailsJson.isJsonNull()) {
				JsonElement elm = issueDetailsJson.getAsJsonObject().get(field);
				statusStr = elm != null && !elm.isJsonNull() ? elm.getAsString() : "";
			}
		}
		return statusStr;
	}
	
	/**
	 * Owner name with status suffix; without an owner, issue-type key results show the localized
	 * unassigned text and other types an empty cell.
	 */
	private String getKrOwner(KeyResult kr, String locale) {
		if(kr.getOwner() != null) {
			return kr.getOwner().getDisplayName() + ExportUtil.getUserStatusTitle(kr.getOwner().getStatus(), locale);
		}
		return KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())? i18n.getLocaleText("com.lantetia.apps.okr.unassigned", locale): ""; 
	}
	
	/**
	 * Writes one row per action of the key result and returns the next free row. Actions carry few
	 * values of their own, so most columns get empty styled cells, but each key still uses exactly
	 * the cells the header reserved (three for status). Grade columns are always empty for
	 * actions.
	 */
	private int createKrActionRows(KeyResult kr, Sheet sheet, int rownum, Map<String, Object> argMap, Objective o, ObjectiveViewVo view, List<CustomField> customFields) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean) argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean) argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean) argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());

		CellStyle krActionCellStyle = cellStyle;
		krActionCellStyle.setIndention((short)2);
		for(KeyResultAction kra :  kr.getChildren()) {
			Row kraRow = sheet.createRow(rownum++);
			int colnum = 0;
			Cell typeCell = kraRow.createCell(colnum++);
			// The action prefix is localized with the user's locale; the action type label is
			// looked up with getText, which takes no locale.
			typeCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.action", locale)+ " - "+
					i18n.getText(KeyResultActionTypeEnum.getLabel(kra.getType())));
			typeCell.setCellStyle(krActionCellStyle);
			
			if(CollectionUtils.isNotEmpty(view.getColumns())) {
				for(String viewColumn : view.getColumns()) {
					if(viewColumn.startsWith(CUST_FIELD_PREFIX)) {
						// Actions have no custom values, so a custom field in the exported list
						// gets an empty cell here.
						colnum = getColNumForActionRow(customFields, cellStyle, kraRow, colnum, viewColumn);
						continue;
					}
					switch(viewColumn) {
					// The id column shows the action's id as text, with no prefix.
					case "id" -> colnum = setColumnValue(kraRow, colnum, true, kra.getId().toString(), numCellStyle);
					case "title" -> colnum = setColumnValue(kraRow, colnum, false, getKrActionTitle(kra), cellStyle);
					case "unit" -> colnum = setColumnValueBasedOnSetting(unitsEnabled, kraRow, colnum, false, "", cellStyle);
					case "description" -> colnum = setColumnValue(kraRow, colnum, false, getKraDescription(kra), cellStyle);
					// Shows "OBJ-" followed by the serial number of the action's key result.
					case "contributingToId" ->	colnum = setColumnValue(kraRow, colnum, false, "OBJ-" +  kra.getKeyResult().getSrNo(), cellStyle);
					case "contributingToTitle" -> colnum = setColumnValue(kraRow, colnum, false, kra.getKeyResult().getTitle(), cellStyle);
					case "owner" -> colnum = setColumnValue(kraRow, colnum, false, getKrActionOwner(kra, locale), cellStyle);
					case "status" -> colnum = createKrActionStatusCells(sheet, kraRow, kra, rownum, colnum, cellStyle);
					case "progress" -> colnum = setColumnValue(kraRow, colnum, true, "", numCellStyle);
					case "objectiveCycle" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "startDate" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
					case "dueDate" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
					case "team" -> colnum = setTeamColumnValue(kraRow, colnum, o, cellStyle, locale);
					case "labels" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "weight" -> colnum = setColumnValueBasedOnSetting(showWeight, kraRow, colnum, false, "", numCellStyle);
					case "lastPunchIn" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
					case "confidenceStatus" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "confidenceScore" -> colnum = setColumnValueBasedOnSetting(confScoreEnabled, kraRow, colnum, false, "", numCellStyle);
					case "visibility" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "ownerTeams" -> colnum = setColumnValue(kraRow, colnum, false, getOwnerTeams(kra.getOwner(), locale), cellStyle);
					case "latestComment" -> colnum = setColumnValue(kraRow, colnum, false, getActionLatestComment(kra), cellStyle);
					case "commentBy" -> colnum = setColumnValue(kraRow, colnum, false, getActionLatestCommentBy(locale, kra), cellStyle);
					case "commentDate" -> colnum = setCreatedModifiedColumnValue(kraRow, colnum, getActionLatestCommentDate(kra), dateCellStyle);
					case "createdBy" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "created" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
					case "modifiedBy" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
					case "modified" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
					}
				}
			}
			// Grade columns are written as blanks in view order after the regular cells.
			addKRActionGradeColumn(view, kraRow, colnum, cellStyle, dateCellStyle);
		}
		return rownum;
	}

	private Date getActionLatestCommentDate(KeyResultAction kra) {
		return kra.getLatestComment() != null ? kra.getLatestComment().getCreatedDate() : null;
	}

	/**
	 * Name plus status suffix of the author of the action's latest comment, or "" when there is no
	 * comment or no user.
	 */
	private String getActionLatestCommentBy(String locale, KeyResultAction kra) {
		return (kra.getLatestComment() != null && kra.getLatestComment().getUser() != null)
				? kra.getLatestComment().getUser().getDisplayName()
						+ ExportUtil.getUserStatusTitle(kra.getLatestComment().getUser().getStatus(), locale) : "";
	}

	private String getActionLatestComment(KeyResultAction kra) {
		return kra.getLatestComment() != null ? kra.getLatestComment().getCommentText() : "";
	}

	/**
	 * Uses one empty column for a custom key whose field is in the exported list and none
	 * otherwise, matching the header rule.
	 */
	private int getColNumForActionRow(List<CustomField> customFields, CellStyle cellStyle, Row kraRow, int colnum, String viewColumn) {
		Long custFieldId = Long.parseLong(viewColumn.substring(CUST_FIELD_PREFIX.length()));
		Optional<CustomField> custField = customFields.stream().filter(cf -> cf.getId().equals(custFieldId)).findFirst();
		if(custField.isPresent()) {
			colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
		}
		return colnum;
	}

	/**
	 * Writes a cell only when the setting is on; otherwise returns colnum unchanged so the column
	 * is left out entirely.
	 */
	private int setColumnValueBasedOnSetting(boolean settingEnabled, Row kraRow, int colnum, boolean isNumericColumn, String value, CellStyle style) {
		if(settingEnabled) {
			colnum = setColumnValue(kraRow, colnum, isNumericColumn, value, style);
		}
		return colnum;
	}

	/**
	 * Called for every action row; when the view has no grade keys it writes no cell.
	 */
	private void addKRActionGradeColumn(ObjectiveViewVo view, Row kraRow, int colnum, CellStyle cellStyle, CellStyle dateCellStyle) {	
		if(CollectionUtils.isNotEmpty(view.getColumns())) {
			for(String viewColumn : view.getColumns()) {
				switch(viewColumn) {
				case "gradedBy" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
				case "gradedOn" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
				case "gradeModifiedBy" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
				case "gradeModifiedOn" -> colnum = setColumnValue(kraRow, colnum, false, "", dateCellStyle);
				case "grades" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
				case "gradesRemark" -> colnum = setColumnValue(kraRow, colnum, false, "", cellStyle);
				}
			}
		}
	}

	/**
	 * Action status uses three merged cells: issue-type actions show statusName parsed from their
	 * issue details JSON, and others show the raw issue details text. For issue-type actions with
	 * blank details the first cell stays empty.
	 */
	private int createKrActionStatusCells(Sheet sheet, Row kraRow, KeyResultAction kra, int rownum, int colnum, CellStyle cellStyle) {
		if(KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())){
			int statusColStart = colnum;
			Cell statusCell = kraRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			String issueDetails = kra.getIssueDetails();
			if(StringUtils.isNotBlank(issueDetails)) {
				JsonElement issueDetailsJson = new JsonParser().parse(issueDetails);
				if(issueDetailsJson != null && !issueDetailsJson.isJsonNull()) {
					JsonElement statusElm = issueDetailsJson.getAsJsonObject().get("statusName");
					String statusStr = statusElm != null && !statusElm.isJsonNull() ? statusElm.getAsString() : "";
					statusCell.setCellValue(statusStr);
				}
			}
			Cell statusCell1 = kraRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);
			Cell statusCell2 = kraRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);
			sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
		} else {
			int statusColStart = colnum;
			Cell statusCell = kraRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			statusCell.setCellValue(kra.getIssueDetails());
			Cell statusCell1 = kraRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);
			Cell statusCell2 = kraRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);
			sheet.addMergedRegion(new CellRangeAddress(rownum-1, rownum-1, statusColStart, colnum-1));
		}
		return colnum;
	}

	/**
	 * Joins the owner's team names, each formatted by getTeamName, with ", "; a null owner or a
	 * null team set gives "".
	 */
	private String getOwnerTeams(User owner, String locale) {
		List<String> teamList = Optional.ofNullable(owner).map(User::getTeams).orElse(Collections.emptySet()).stream()
				.map(t -> getTeamName(t, locale)).collect(Collectors.toList());
		return String.join(", ", teamList);		
	}
	
	/**
	 * Example: team "Core" with label "Eng" and isActive false gives "Core (Eng)" followed by a
	 * space and the localized inactive text. A blank label name is left out, and a null isActive
	 * counts as active.
	 */
	private String getTeamName(Team t, String locale) {
		StringBuilder teamName = new StringBuilder(t.getName());
		if(t.getLabel() != null && StringUtils.isNotBlank(t.getLabel().getName())) {
			teamName.append(" (").append(t.getLabel().getName()).append(")");
		}
		if(Boolean.FALSE.equals(t.getIsActive())){
			teamName.append(" ").append(i18n.getLocaleText(INACTIVE_TEXT, locale));
		}
		return teamName.toString();
	}

	/**
	 * Same rule as getKrOwner: owner name with status suffix, otherwise the unassigned text for
	 * issue-type actions and "" for the rest.
	 */
	private String getKrActionOwner(KeyResultAction kra, String locale) {
		if(kra.getOwner() != null) {
			return kra.getOwner().getDisplayName() + ExportUtil.getUserStatusTitle(kra.getOwner().getStatus(), locale);
		}
		return KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())? i18n.getLocaleText("com.lantetia.apps.okr.unassigned", locale): "";
	}
	
	private String getKrActionTitle(KeyResultAction kra) {
		String kraTitle = kra.getTitle();
		if (KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())) {
			kraTitle = kraTitle +" "+ getValueFromIssueDetails(kra.getIssueDetails(), "issueSummary");
		}
		return kraTitle;
	}
	
	/**
	 * Only issue-type actions get a description, taken from textDescription in their issue details
	 * JSON; all others get "".
	 */
	private String getKraDescription(KeyResultAction kra) {
		String description = "";
		if (KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())) {
			 description = getValueFromIssueDetails(kra.getIssueDetails(), "textDescription");
		}
		return description;
	}

	/**
	 * Maps visibility codes 1, 3 and 4 to localized texts; any other code gives "".
	 */
	private String getVisibility(int visibility, String locale) {
		switch(visibility) {
		case 1:
			return i18n.getLocaleText("com.lantetia.apps.okr.objective.shared.with.all.users", locale);
		case 3:
			return i18n.getLocaleText("com.lantetia.apps.okr.objective.visibility.selected.teams.or.users", locale);
		case 4:
			return i18n.getLocaleText("com.lantetia.apps.okr.objective.visibility.all.users.in.the.unit", locale);
		default:
			return "";
		}
	}


	/**
	 * For an issue-type key result that has an issue comment, that comment's text is used as
	 * stored. Otherwise the first comment getComments returns is rendered to text; with no
	 * comment, an empty string is passed to jsonToText.
	 */
	private String getLatestComment(Objective obj, KeyResult kr) {
		if(kr != null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment() != null) {
			return kr.getLatestIssueComment().getCommentText();
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return adfRenderService.jsonToText(CollectionUtils.isNotEmpty(comments) ? comments.get(0).getComment() : "");
	}

	/**
	 * Chooses the comment the same way as getLatestComment and returns its author's name with
	 * status suffix; an issue comment without a user gives "".
	 */
	private String getLatestCommentBy(Objective obj, KeyResult kr, String locale) {
		if(kr != null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment() != null) {
			return kr.getLatestIssueComment().getUser() != null? kr.getLatestIssueComment().getUser().getDisplayName() + ExportUtil.getUserStatusTitle(kr.getLatestIssueComment().getUser().getStatus(), locale): "";
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return CollectionUtils.isNotEmpty(comments)
				? comments.get(0).getUser().getDisplayName()
						+ ExportUtil.getUserStatusTitle(comments.get(0).getUser().getStatus(), locale)
				: "";
	}

	/**
	 * Chooses the comment the same way as getLatestComment and returns its creation date, or null
	 * when there is none.
	 */
	private Date getLatestCommentDate(Objective obj, KeyResult kr) {
		if(kr != null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment() != null) {
			return kr.getLatestIssueComment().getCreatedDate();
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return CollectionUtils.isNotEmpty(comments) ? comments.get(0).getCreated() : null;
	}

	/**
	 * Filters the objective's latest-comment list. For a key result it keeps comments tied to that
	 * key result id, and for the objective it keeps comments with no key result that belong to
	 * this objective. Callers treat element 0 as the latest.
	 */
	private List<ObjectiveComment> getComments(Objective obj, KeyResult kr) {
		if(kr != null) {
			return obj.getLatestComment().stream()
					.filter(c -> c.getKeyResult() != null && c.getObjective() != null && c.getKeyResult().getId().equals(kr.getId()))
					.collect(Collectors.toList());
		}
    	return obj.getLatestComment().stream().filter(c -> c.getKeyResult() == null && c.getObjective().getId().equals(obj.getId()))
    			.collect(Collectors.toList());
		
	}
}
