/*
 * Builds an .xls OKR export for one saved view. exportOkrs loads every page of matching objectives
 * and writes a two-row header. It then writes one row per objective, followed by its key-result
 * rows and, under each key result, its action rows, with extra rows when an objective or key
 * result has several grades. Settings read once per export, the confidence-status list, the locale
 * and, later, the three cell styles travel in one shared argument map that every writer reads.
 * Header and row writers walk the view's columns in the same order and skip the same disabled
 * columns, which keeps each value under its heading; grade columns always come last.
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

/**
 * OKR Export Service Implementation
 */
@Component
public class OkrExportServiceImpl implements OkrExportService {
	
	/**
	 * Logs the exception that aborts an export before it is rethrown.
	 */
	private static Logger logger = LoggerFactory.getLogger(OkrExportServiceImpl.class);
	
	/**
	 * Resolves message keys into text for the exporting user's locale; used for headings, type
	 * labels, statuses and the inactive-team marker.
	 */
	private final I18n i18n;
	private final SettingService settingService;
	private final AdfRenderService adfRenderService;
	/**
	 * Loads custom-field definitions by id, both for the view's custom-field filters and for its
	 * custom_<id> columns.
	 */
	private final CustomFieldService<CustomField> customFieldService;
	
	/**
	 * Keys into the shared argument map; the three style keys are filled only by createRows, so
	 * any writer that reads them must run after it.
	 */
	private static final String CELL_STYLE = "cellStyle";
	private static final String NUM_CELL_STYLE = "numCellStyle";
	private static final String DATE_CELL_STYLE = "dateCellStyle";
	private static final String COMPANY_ID = "companyId";
	private static final String LOCALE = "locale";
	/**
	 * Holds the company's confidence-status list, which the confidenceStatus columns search by
	 * status type.
	 */
	private static final String CONF_STATUS_SETTING = "CONF_STATUS_SETTING";
	/**
	 * Carries the first grade column of a key-result row from createKrRow to createKrGradeCells,
	 * because addKRGrade has no column parameter.
	 */
	private static final String COLNUM = "colnum";
	/**
	 * Message key whose text is appended after an inactive team's name in team columns.
	 */
	private static final String INACTIVE_TEXT =  "com.lantetia.apps.enclosed.inactive.text";
	
	/**
	 * Dependencies arrive through constructor injection; the search and objective services are
	 * instead looked up per export inside exportOkrs.
	 */
	@Inject
	public OkrExportServiceImpl(I18n i18n,SettingService settingService,AdfRenderService adfRenderService,CustomFieldService<CustomField> customFieldService) {
		this.i18n = i18n;
		this.settingService = settingService;
		this.adfRenderService = adfRenderService;
		this.customFieldService= customFieldService;
	}

	/**
	 * Returns the same workbook it was given, with one new sheet added. Objectives are fetched
	 * first, and the settings map is filled before createHeader reads it. createRows runs after
	 * the header so its first row index is the count the header returns. Any exception is logged
	 * and rethrown as IllegalStateException, so the method returns normally only when the whole
	 * sheet was written. Such exceptions include a non-numeric custom_ column id and malformed
	 * issue-details text.
	 */
	@Override
	@Transactional
	public HSSFWorkbook exportOkrs(Long companyId, User loggedInUser, HSSFWorkbook workbook, ObjectiveViewVo view, Sort reqSort) {
		try {
			// Both services are looked up from BeanCreator on every call rather than injected, and
			// are used only within this call.
			ObjectiveSearchService objSearchService = BeanCreator.getBean(ObjectiveSearchService.class);
			ObjectiveService objService = BeanCreator.getBean(ObjectiveService.class);
			
			// Every matching objective is loaded into memory before any row is written; row order
			// is the search order, from reqSort or ascending id.
			List<Objective> objectives = getObjectives(companyId,loggedInUser.getId(),view,reqSort,objSearchService);
			
			Map<String, Object> argMap = new HashMap<>();
			// argMap is the shared state handed to every header and row writer; its boolean
			// entries are read back with unboxing casts, so each must be put here before
			// createHeader runs.
			argMap.put(LOCALE,loggedInUser.getLocale());
			
			// Each flag is stored under its setting name so createHeader and every row writer read
			// the same value; header and rows must agree on it or the columns after it would
			// shift.
			boolean unitsEnabled =settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
			
			boolean showWeight=settingService.isFeatureEnable(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
			argMap.put(SettingsEnum.SHOW_OKR_WEIGHT.getSetting(), showWeight);
			
			boolean confScoreEnabled =settingService.isFeatureEnable(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
			argMap.put(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting(), confScoreEnabled);
			
			// Loaded once per export and searched by type for every objective and key-result row.
			List<ConfidenceStatus> confStatusSettings = objService.getConfStatusSettings(companyId);
			argMap.put(CONF_STATUS_SETTING, confStatusSettings);
			argMap.put(COMPANY_ID, companyId);
	
			// The sheet is named with the localized text for the OKR list key, and only one sheet
			// is created per export.
			Sheet sheet = workbook.createSheet(i18n.getLocaleText("com.lantetia.apps.okr.okrs", loggedInUser.getLocale()));
	
			// createHeader always writes rows 0 and 1 and returns 2, so objective data starts at
			// row index 2.
			int rownum = createHeader(companyId, workbook, sheet, argMap, view);
			
			// custFieldIds only decides whether any custom columns exist; when none do,
			// customFields stays an empty list and no custom_ column produces a cell on any row.
			List<Long> custFieldIds = new ArrayList<>();
			List<CustomField> customFields = new ArrayList<>();
			// These IDs come from column names of the form "custom_<id>". A non-numeric suffix
			// throws NumberFormatException, which the outer catch logs and throws on.
			for (String viewColumn : view.getColumns()) {
				if (viewColumn.startsWith("custom_")) {
					custFieldIds.add(Long.parseLong(viewColumn.substring("custom_".length())));
				}
			}
			if(!custFieldIds.isEmpty()) {
				// createHeader performs the same lookup on its own, so header and rows both see
				// only active or in-use fields. When view.isCustomFieldsSelected() is false the
				// lookup returns an empty list, even if custom_ columns are listed.
				customFields=getCustomFieldsFromViewColumns(companyId, view); 
			}
				
			createRows(workbook, sheet, objectives, rownum, argMap, view, customFields);
	
			// Freezes the two header rows (split at row 2, no frozen columns) so they stay visible
			// while scrolling.
			sheet.createFreezePane(0, 2);
	
			// Runs after all rows exist so column widths fit the longest value written.
			ExportUtil.setColumnAutoSize(sheet);
		} catch (Exception e) {
			logger.error("Exception occur", e);
			// The caught exception is kept as the cause.
			throw new IllegalStateException("OKR export failed", e);
		}
		return workbook;
	}

	/**
	 * Collects every page of search results into one list. The converter configuration tree is
	 * built once and reused for every page request, together with the same sort and the same view
	 * object, whose filter custom fields setCustomeFields fills first.
	 */
	private List<Objective> getObjectives(Long companyId,Long loggedInUserId, ObjectiveViewVo view,Sort reqSort,ObjectiveSearchService objSearchService) {
		// Without a caller sort, results are ordered by ascending id, giving a deterministic order
		// across page requests.
		Sort sort = Sort.by(Sort.Direction.ASC, "id");
		if (reqSort != null) {
			sort = reqSort;
		}
		
		// Page size is 100; pages are requested from index 0 upward until a response reports its
		// page as the last.
		int maxResults = 100;
		int page = 0;
		PageRequest pageable = PageRequest.of(page, maxResults, sort);

		// Nested converter configs go to the search service with every request; the row writers
		// later read labels, owner and teams, unit, key results with actions, latest comments,
		// grades, source objectives and team label from the returned objectives.
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());

		UserConverterConfig ownerConfig = new UserConverterConfig();
		ownerConfig.setTeamConverterConfig(new TeamConverterConfig());
		objConverterConfig.setOwnerConverterConfig(ownerConfig);

		objConverterConfig.setUnitConverterConfig(new UnitConverterConfig());

		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setActionConverterConfig(new KeyResultActionConverterConfig());
		objConverterConfig.setKeyResultConverterConfig(krConverterConfig);

		objConverterConfig.setLatestCommentConverterConfig(new ObjectiveCommentConverterConfig());
		objConverterConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());
		objConverterConfig.setIssuesConverterConfig(new IssueConverterConfig());
		objConverterConfig.setContributesToConverterConfig(new ObjectiveConverterConfig());

		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		// Must run before the first search call, since it may store the filter custom-field
		// definitions on the same view object the search receives.
		setCustomeFields(companyId,view);

		// get OKR list, page by page
		SearchResponseVo res = objSearchService.search(companyId, loggedInUserId, pageable, view, objConverterConfig);
		List<Objective> objectives = new ArrayList<>();

		// If the first response carries no page, the list stays empty and the export contains only
		// the header.
		if (res.getPage() != null) {
			Page<Objective> resPage = res.getPage();

			// Each non-last page is added inside the loop, and the final page after it. Example:
			// 250 matches give pages 0 and 1 of 100 inside the loop and page 2 of 50 after it, 250
			// objectives from three searches. With 100 or fewer matches the loop is skipped and
			// only the first page is added. A null page on a later response stops the loop and
			// adds nothing more.
			while (resPage != null && !resPage.isLast()) {
				objectives.addAll(resPage.getContent());

				page = page + 1;
				PageRequest pageableNext = PageRequest.of(page, maxResults, sort);
				SearchResponseVo resNext = objSearchService.search(companyId, loggedInUserId, pageableNext, view, objConverterConfig);
				resPage = resNext.getPage();
			}

			if (resPage != null) {
				objectives.addAll(resPage.getContent());
			}
		}
		return objectives;
	}

	/**
	 * Replaces the view's filter custom-field list with the definitions of the fields used in its
	 * custom-field filters, keeping only active or in-use ones. Nothing changes when the view has
	 * no filters or no custom-field filters, or when none of the loaded fields pass.
	 */
	private void setCustomeFields(Long companyId, ObjectiveViewVo viewVo) {

		if (viewVo.getFilters() != null && viewVo.getFilters().getCustomFieldFilters() != null) {
			Set<Long> customFieldIds = viewVo.getFilters().getCustomFieldFilters().keySet();

			CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
			customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
			// Options are requested here too through the option converter config, unlike the
			// column lookup in getCustomFieldsFromViewColumns.
			List<CustomField> customFields = customFieldService.findByIds(companyId, new ArrayList<>(customFieldIds), null,customFieldConverterConfig);

			// Boolean.TRUE.equals treats a null flag as false, so a field with both flags null is
			// dropped.
			List<CustomField> customFieldsActiveOrInUse = customFields.stream()
					.filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
					.collect(Collectors.toList());

			if (!customFieldsActiveOrInUse.isEmpty()) {
				viewVo.getFilters().setCustomFields(customFieldsActiveOrInUse);
			}
		}
	}

	/**
	 * Writes header rows 0 and 1 and returns 2, the first data row. A column with one heading gets
	 * a cell in row 0 merged down into row 1. The status column spans three cells with
	 * sub-headings in row 1. Grade columns are added after every other column by addGradeHeader.
	 * Column order is the order of view.getColumns(), which every row writer follows too.
	 */
	private int createHeader(Long companyId, HSSFWorkbook workbook, Sheet sheet, Map<String, Object> argMap,
	ObjectiveViewVo view) {
		final String locale = (String) argMap.get(LOCALE);

		// Unboxing casts: exportOkrs must have put all three flags in argMap, or these lines
		// throw.
		boolean unitsEnabled = (boolean)argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean)argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean)argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());

		int rownum = 0; // header row num
		Row headerRow = sheet.createRow(rownum++);
		Row headerRow2 = sheet.createRow(rownum++);

		CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);

		int colnum = 0; // header col num
		// Column 0 is always the type column, on every header and data row, whatever the view's
		// columns are.
		Cell typeHeadCell = headerRow.createCell(colnum++);
		typeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.type.text", locale));
		typeHeadCell.setCellStyle(headerStyle);
		sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

		if (CollectionUtils.isNotEmpty(view.getColumns())) {

			// A custom column whose field is missing, or both inactive and unused, gets no
			// heading; the same happens to every custom column when the view reports custom fields
			// as not selected. The row writers filter by the same list, so no unlabeled cell
			// appears.
			List<CustomField> customFields = getCustomFieldsFromViewColumns(companyId,view);

			for (String viewColumn : view.getColumns()) {
				if (viewColumn.startsWith("custom_")) {
					Long custFieldId = Long.parseLong(viewColumn.substring("custom_".length()));

					Optional<CustomField> custField = customFields.stream()
					.filter(c -> c.getId().equals(custFieldId)).findFirst();

					if (custField.isPresent())
						colnum = addHeader(colnum, headerRow, headerStyle, sheet, custField.get().getName());
				} else {
					switch (viewColumn) {
						case "id":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.id", locale));
							break;
						case "title":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.objective.title.text", locale));
							break;
						case "unit":
							// The unit heading appears only when multiple units are enabled;
							// objective, key-result and action rows check the same flag, so the
							// column is dropped everywhere at once.
							colnum = addColumnHeaderBasedOnSetting(unitsEnabled, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.objective.unit.text", locale));
							break;
						case "description":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.desc", locale));
							break;
						case "contributingToId":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.contributing.to.id.text",locale));
							break;
						case "contributingToTitle":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.contributing.to.title.text",locale));
							break;
						case "owner":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.owner", locale));
							break;
						case "status":
							// Example: status starting at column 5 writes the status title at
							// (0,5) and sub-headings original, current and target at (1,5), (1,6)
							// and (1,7). It then merges row 0 across columns 5 to 7 and leaves
							// colnum at 8.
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
							krCurrentHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.current.value",locale));
	
							colnum++;
							Cell statusHeadCell2 = headerRow.createCell(colnum);
							statusHeadCell2.setCellStyle(headerStyle);
	
							Cell krTargetHeadCell = headerRow2.createCell(colnum);
							krTargetHeadCell.setCellStyle(headerStyle);
							krTargetHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.target.value", locale));
	
							colnum++;
							// Only row 0 is merged; row 1 keeps three separate sub-heading cells.
							sheet.addMergedRegion(new CellRangeAddress(0, 0, statusColStart, colnum - 1));
							break;
						case "progress":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.progress.per", locale));
							break;
						case "objectiveCycle":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.cycle", locale));
							break;
						case "startDate":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.start.date", locale));
							break;
						case "dueDate":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.due.date", locale));
							break;
						case "team":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.team", locale));
							break;
						case "labels":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.labels", locale));
							break;
						case "weight":
							// As with unit, the weight column exists only while its setting is on;
							// confidenceScore below follows the same rule with the
							// confidence-score setting.
							colnum = addColumnHeaderBasedOnSetting(showWeight, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.weight", locale));
							break;
						case "lastPunchIn":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.last.punchin", locale));
							break;
						case "confidenceStatus":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.confidence.status.text",locale));
							break;
						case "confidenceScore":
							colnum = addColumnHeaderBasedOnSetting(confScoreEnabled, colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.confidence.score.text",locale));
							break;
						case "visibility":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.visibility.text",locale));
							break;
						case "ownerTeams":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.owner.teams.text",locale));
							break;
						case "latestComment":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.text",locale));
							break;
						case "commentBy":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.by.text",locale));
							break;
						case "commentDate":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.okr.latest.comment.date.text",locale));
							break;
						case "createdBy":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.created.by",locale));
							break;
						case "created":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.created.date",locale));
							break;
						case "modifiedBy":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.modified.by", locale));
							break;
						case "modified":
							colnum = addHeader(colnum, headerRow, headerStyle, sheet, i18n.getLocaleText("com.lantetia.apps.core.common.modified.date",locale));
							break;
						// Grade column names and unknown names fall through here and add nothing;
						// grade headings are written after this loop, so grades come last even if
						// the view lists them earlier.
						default:
							break;
					}
				}
			}
		}

		// colnum here is the first free column after all non-grade headings.
		addGradeHeader(view, colnum, headerRow, headerRow2, headerStyle, sheet,locale);

		// rownum is 2 at this point.
		return rownum;
	}

	/**
	 * Parses the ids from the view's custom_<id> columns and loads those definitions, keeping only
	 * active or in-use ones. It returns an empty list when the view reports custom fields as not
	 * selected. A non-numeric id throws NumberFormatException.
	 */
	private List<CustomField> getCustomFieldsFromViewColumns(Long companyId, ObjectiveViewVo view) {
		List<CustomField> customFieldsActiveOrInUse = new ArrayList<>();
		List<Long> customFieldIds = new ArrayList<>();
		if(view.isCustomFieldsSelected()) {
			for (String column : view.getColumns()) {
				if (column.startsWith("custom_")) {
					column = column.substring("custom_".length());
					customFieldIds.add(Long.parseLong(column));
				}
			}

			List<CustomField> customFields = customFieldService.findByIds(companyId, customFieldIds, null, new CustomFieldConverterConfig());
			customFieldsActiveOrInUse = customFields.stream()
					.filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed())).collect(Collectors.toList());	
		}

		return customFieldsActiveOrInUse;
	}

	/**
	 * Returns colnum unchanged when the setting is off, so no heading cell or merge is made for
	 * that column.
	 */
	private int addColumnHeaderBasedOnSetting(boolean setting, int colnum, Row headerRow, CellStyle headerStyle, Sheet sheet, String columnName) {
		if (setting) {
			colnum = addHeader(colnum, headerRow, headerStyle, sheet, columnName);
		}
		return colnum;
	}

	/**
	 * Writes the grades group starting at colnum: a title in row 0 merged across all grade
	 * sub-columns, and one sub-heading per selected grade column in row 1, in view order. The
	 * first sub-heading goes in the start column itself. Each further one moves right by one
	 * through addGradeFirstHeader, which also places a styled blank row-0 cell under the merge.
	 */
	private void addGradeHeader(ObjectiveViewVo view, int colnum, Row headerRow, Row headerRow2, CellStyle headerStyle, Sheet sheet,String locale) {
		if (isGradeColumn(view)) {
			int gradeColStart = colnum;
	
			Cell gradesHeadCell = headerRow.createCell(colnum);
			gradesHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grades", locale));
			gradesHeadCell.setCellStyle(headerStyle);
	
			// False until the first grade sub-heading is placed; from then on every later one
			// needs a new column.
			boolean addFirstCell = false;
			// header row
			for (String viewColumn : view.getColumns()) {
				switch (viewColumn) {
					case "gradedBy":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell gradedByHeadCell = headerRow2.createCell(colnum);
						gradedByHeadCell.setCellStyle(headerStyle);
						gradedByHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.graded.by", locale));
						addFirstCell = true;
						break;
					case "gradedOn":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell gradedDateHeadCell = headerRow2.createCell(colnum);
						gradedDateHeadCell.setCellStyle(headerStyle);
						gradedDateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.graded.on", locale));
						addFirstCell = true;
						break;
					case "gradeModifiedBy":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell gradeModifiedByHeadCell = headerRow2.createCell(colnum);
						gradeModifiedByHeadCell.setCellStyle(headerStyle);
						gradeModifiedByHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.modified.by",locale));
						addFirstCell = true;
						break;
					case "gradeModifiedOn":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell gradeModifiedDateHeadCell = headerRow2.createCell(colnum);
						gradeModifiedDateHeadCell.setCellStyle(headerStyle);
						gradeModifiedDateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.modified.on",locale));
						addFirstCell = true;
						break;
					case "grades":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell avgGradeHeadCell = headerRow2.createCell(colnum);
						avgGradeHeadCell.setCellStyle(headerStyle);
						avgGradeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade", locale));
						addFirstCell = true;
						break;
					case "gradesRemark":
						colnum = addGradeFirstHeader(addFirstCell, headerRow, colnum, headerStyle);
	
						Cell gradeCommentHeadCell = headerRow2.createCell(colnum);
						gradeCommentHeadCell.setCellStyle(headerStyle);
						gradeCommentHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.grade.comments",locale));
						addFirstCell = true;
						break;
					default:
						break;
				}
			}
	
			// With exactly one grade column selected, colnum is still the start column; the group
			// is widened by one blank column so the row-0 merge covers two cells. Example: only
			// grades at column 10 gives a sub-heading at 10, blank cells at 11, and a merge over
			// 10 to 11.
			if (gradeColStart == colnum) {
				colnum = colnum + 1;
				headerRow.createCell(colnum);
				headerRow2.createCell(colnum);
			}
	
			// colnum turns from the last used column into one past it, so colnum - 1 is the
			// inclusive merge end. Example: gradedBy and grades starting at 10 use columns 10 and
			// 11; colnum goes from 11 to 12 and the merge spans 10 to 11.
			colnum = colnum + 1;
			sheet.addMergedRegion(new CellRangeAddress(0, 0, gradeColStart, colnum - 1));
		}
	}

	/**
	 * Returns colnum unchanged for the first grade sub-heading. For later ones it returns colnum +
	 * 1 after creating a styled empty row-0 cell there, so the merged title area has a styled cell
	 * in every column.
	 */
	private int addGradeFirstHeader(boolean addFirstCell, Row headerRow, int colnum, CellStyle headerStyle) {
		if (addFirstCell) {
			colnum = colnum + 1;
	
			Cell gradesHeadCell1 = headerRow.createCell(colnum);
			gradesHeadCell1.setCellStyle(headerStyle);
		}
		return colnum;
	}

	/**
	 * True when the view has at least one of the six grade column names; gates the grade heading
	 * and the grade cells on objective and key-result rows.
	 */
	private boolean isGradeColumn(ObjectiveViewVo view) {
		return CollectionUtils.isNotEmpty(view.getColumns()) && (view.getColumns().contains("gradedOn") || view.getColumns().contains("gradedBy")
				|| view.getColumns().contains("gradeModifiedOn") || view.getColumns().contains("gradeModifiedBy")
				|| view.getColumns().contains("grades") || view.getColumns().contains("gradesRemark")); 	
	}
	
	/**
	 * Writes one heading at colnum, merges it down over rows 0 and 1, and returns the next column.
	 */
	private int addHeader(int colnum, Row headerRow, CellStyle headerStyle, Sheet sheet,String columnName) {
		Cell cell = headerRow.createCell(colnum++);

		cell.setCellValue(columnName);
		cell.setCellStyle(headerStyle);
		sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));
		return colnum;
	}
	
	
	/**
	 * Does nothing when there are no objectives, leaving a sheet with only the header. The three
	 * cell styles are created once per workbook here and put in argMap, where every row writer
	 * reads them.
	 */
	private void createRows(HSSFWorkbook workbook, Sheet sheet, List<Objective> objectives, int rownum,Map<String, Object> argMap,ObjectiveViewVo view,List<CustomField> customFields) {
		if (objectives.isEmpty())
			return;
		
		CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
		CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
		Long companyId = (Long) argMap.get(COMPANY_ID);
		CellStyle dateCellStyle = ExportUtil.getDMYCellStyle(companyId,workbook);
		
		argMap.put(CELL_STYLE, cellStyle);
		argMap.put(NUM_CELL_STYLE, numCellStyle);
		argMap.put(DATE_CELL_STYLE, dateCellStyle);
		
		@SuppressWarnings("unchecked")
		List<ConfidenceStatus> confStatusSettings = (List<ConfidenceStatus>) argMap.get(CONF_STATUS_SETTING);
		
		// rownum is threaded through: each writer returns the next free row, already past any
		// extra grade rows added under an objective or key result.
		for (Objective objective : objectives) {
			// OBJECTIVE row
			rownum = createObjectiveRow(objective, sheet, confStatusSettings, rownum, argMap,view,customFields);

			// KR rows
			rownum = createKrRows(objective, sheet, confStatusSettings, rownum, argMap,view,customFields);
		}
	}

	/**
	 * Writes the objective's row at rownum and returns the next free row, past any extra grade
	 * rows. Column 0 holds the level display name, computed from the type and the team's label, or
	 * null when there is no team. Each view column then writes one cell, or three for status. It
	 * writes none when its setting is off or the custom field is not exported.
	 */
	private int createObjectiveRow(Objective o, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum,Map<String, Object> argMap,ObjectiveViewVo view, List<CustomField> customFields) {
		Long companyId = (Long) argMap.get(COMPANY_ID);
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean)argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean)argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean)argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		
		Row row = sheet.createRow(rownum++);
		int colnum = 0;
		Cell typeCell = row.createCell(colnum++);
		String objType = Common.getObjLevelDisplayName(companyId, o.getType(),Optional.ofNullable(o.getTeam()).map(Team::getLabel).orElse(null));
		typeCell.setCellValue(objType);
		typeCell.setCellStyle(cellStyle);
		
		if (CollectionUtils.isNotEmpty(view.getColumns())) {
			for (String viewColumn : view.getColumns()) {
				if (viewColumn.startsWith("custom_")) {

					Long custFieldId = Long.parseLong(viewColumn.substring("custom_".length()));

					Optional<CustomField> custField = customFields.stream()
							.filter(cf -> cf.getId().equals(custFieldId)).findFirst();

					// Only custom fields in the exported list get a cell; any other custom column
					// has no heading and must not get a cell either.
					if (custField.isPresent()) 
						colnum = createObjCustomFieldsRowsData(o, locale, argMap, row, colnum, custFieldId);
					
				} else {
					switch (viewColumn) {
					case "id":
						// The id is written as text "OBJ-" plus the serial number, for example
						// "OBJ-12", through the numeric path of setColumnValue with the numeric
						// style.
						colnum = setColumnValue(row,colnum,true,"OBJ-"+o.getSrNo(),numCellStyle);
						break;
					case "title":
						colnum = setColumnValue(row,colnum,false,o.getTitle(),cellStyle);
						break;
					case "unit":
						colnum = setColumnValueBasedOnSetting(unitsEnabled,row,colnum,false,o.getUnit()!=null?o.getUnit().getName():"",cellStyle);
						break;
					case "description":
						// The stored description is passed through adfRenderService.jsonToText
						// before being written.
						String description = adfRenderService.jsonToText(o.getDescription());
						colnum = setColumnValue(row,colnum,false,description,cellStyle);
						break;
					case "contributingToId":
						// Contributing ids come from the source list: sources with serial numbers
						// 4 and 9 give "OBJ-4, OBJ-9", and a null list gives an empty string.
						List<String> contributingToIds = getContributingToIds(o);
						String joinedContributingToIds = String.join(", ", contributingToIds);
						colnum = setColumnValue(row,colnum,false,joinedContributingToIds,cellStyle);
						break;
					case "contributingToTitle":
						List<String> contributingToTitles = getContributingToTitles(o);
						String joinedContributingToTitles = String.join(", ", contributingToTitles);
						colnum = setColumnValue(row,colnum,false,joinedContributingToTitles,cellStyle);
						break;
					case "owner":
						// Display name followed by the suffix ExportUtil.getUserStatusTitle
						// returns for the owner's status.
						String displayVal = o.getOwner().getDisplayName()+ExportUtil.getUserStatusTitle(o.getOwner().getStatus(), locale);
						colnum = setColumnValue(row,colnum,false,displayVal,cellStyle);
						break;
					case "status":
						// The status label goes in the first of three status columns and all three
						// are merged on this row; rownum has already advanced, so rownum - 1 is
						// this row's index.
						int statusColStart = colnum;
						
						Cell statusCell = row.createCell(colnum++);
						statusCell.setCellStyle(cellStyle);
						statusCell.setCellValue(i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(o.getStatus()), locale));
	
						Cell statusCell1 = row.createCell(colnum++);
						statusCell1.setCellStyle(cellStyle);
	
						
						Cell statusCell2 = row.createCell(colnum++);
						statusCell2.setCellStyle(cellStyle);
	
						sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));
						break;
					case "progress":
						colnum = setColumnValue(row,colnum,true,o.getProgress().toString(),numCellStyle);
						break;
					case "objectiveCycle":
						colnum = setColumnValue(row,colnum,false,o.getObjectiveCycle().getTitle(),cellStyle);
						break;
					case "startDate":
						colnum = setDateColumnValue(row,colnum,o.getStartDate(),dateCellStyle);
						break;
					case "dueDate":
						colnum = setDateColumnValue(row,colnum,o.getDueDate(),dateCellStyle);
						break;
					case "team":
						colnum = setTeamColumnValue(row,colnum,o,cellStyle,locale);
						break;
					case "labels":
						List<String> labelNames = Optional.ofNullable(o.getLabels()).orElse(Collections.emptySet()).stream().map(Label::getName).collect(Collectors.toList());
						String joined = String.join(", ", labelNames);
						colnum = setColumnValue(row,colnum,false,joined,cellStyle);
						break;
					case "weight":
						// Lists the weights of the objectives in the source list, joined with ",
						// ", for example "30, 70".
						List<Long> weights = Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream().map(Objective::getWeightage).collect(Collectors.toList());
						colnum = setColumnValueBasedOnSetting(showWeight,row,colnum,false,StringUtils.join(weights,", "),cellStyle);
						break;
					case "lastPunchIn":
						// Written as formatted text, not as a date value, although the date style
						// is applied.
						colnum = setColumnValue(row,colnum,false,o.getPunchInTime()!=null?DateFormatter.formatCompleteDate(o.getPunchInTime()):"",dateCellStyle);
						break;
					case "confidenceStatus":
						// Picks the company's confidence status whose type equals the objective's;
						// no match, including a null status on the objective, gives an empty cell.
						String confStatusLabel = confStatusSettings.stream().filter(s -> s.getConfStatusType().equals(o.getConfStatus())).findFirst().map(ConfidenceStatus::getName).orElse("");
						colnum = setColumnValue(row,colnum,false,confStatusLabel,cellStyle);
						break;
					case "confidenceScore":
						colnum = setConfidenceScoreColumnValue(confScoreEnabled,row,colnum,numCellStyle,o.getConfScore());
						break;
					case "visibility":
						// getVisibility maps the code; unmapped codes give an empty cell.
						colnum = setColumnValue(row,colnum,false,getVisibility(o.getVisibility().intValue(),locale),cellStyle);
						break;
					case "ownerTeams":
						colnum = setColumnValue(row,colnum,false,getOwnerTeams(o.getOwner(),locale),cellStyle);
						break;
					case "latestComment":
						// A null key result makes the comment helpers use objective-level
						// comments, those without a key result.
						colnum = setColumnValue(row,colnum,false,getLatestComment(o,(KeyResult)null),cellStyle);
						break;
					case "commentBy":
						colnum = setColumnValue(row,colnum,false,getLatestCommentBy(o,(KeyResult)null,locale),cellStyle);
						break;
					case "commentDate":
						Date cDate = getLatestCommentDate(o,(KeyResult)null);
						
						colnum = setCreatedModifiedColumnValue(row,colnum,cDate,dateCellStyle);
						break;
					case "createdBy":
						colnum = setCreatedByModifiedByColumnValue(row,colnum,o.getCreatedByUser(),cellStyle,locale);
						break;
					case "created":
						colnum = setCreatedModifiedColumnValue(row,colnum,o.getCreated(),dateCellStyle);
						break;
					case "modifiedBy":
						colnum = setCreatedByModifiedByColumnValue(row,colnum,o.getModifiedByUser(),cellStyle,locale);
						break;
					case "modified":
						colnum = setCreatedModifiedColumnValue(row,colnum,o.getModified(),dateCellStyle);
						break;
					default:
						break;
					}	
				}
			}
		}
		// Grade cells go after the last regular column; several objective-level grades create
		// further rows, and rownum moves past them.
		rownum = addObjectiveGrade(o, colnum, rownum, row, sheet,view,argMap);
		return rownum;
	}

	/**
	 * Writes one cell for an objective's custom-field column and returns the next column. The cell
	 * is blank when the objective has no custom values or has no entry for this field. It is also
	 * blank when the first entry for the field is tied to a key result, or that entry has no
	 * string, long, date or double value. Otherwise the type-specific writer formats it, using the
	 * option and user names collected first.
	 */
	private int createObjCustomFieldsRowsData(Objective o, String locale, Map<String, Object> argMap, Row row, int colnum, Long custFieldId) {
		if (o.getOkrCustomFields() != null && !o.getOkrCustomFields().isEmpty()) {
			List<String> selectedOptions = new ArrayList<>();
			List<String> selectedUsers = new ArrayList<>();
			setMultiSelectOptionsAndUsers(o, locale, custFieldId, selectedOptions, selectedUsers);

			// findFirst takes a single entry for the field; multi-select and multi-user values are
			// spread over several entries, so their cells use the lists collected above instead.
			Optional<OkrCustomField> ocf = o.getOkrCustomFields().stream()
					.filter(c -> c.getCustomField().getId().equals(custFieldId)).findFirst();

			if (!ocf.isPresent() || ocf.get().getKeyResult() != null || (StringUtils.isBlank(ocf.get().getStringValue()) && ocf.get().getLongValue() == null
					&& ocf.get().getDatetimeValue() == null && ocf.get().getDoubleValue() == null)) {

				colnum = setColumnValue(row, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));

			} else {
				colnum = createOkrCustomFieldCellDataForObjKr(locale, argMap, row, colnum, selectedOptions, selectedUsers, ocf);
			}
		} else {
			colnum = setColumnValue(row, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
		}
		return colnum;
	}

	/**
	 * Formats one custom-field value by its field type and writes it as one cell. Single-select
	 * resolves the stored long value to an option name, empty when no option has that id.
	 * Multi-select and multi-user join the pre-collected names with ", ". Number writes the
	 * double's string form, e.g. 12.5 as "12.5". Dates are written as date values. A type matching
	 * no case writes no cell and returns colnum unchanged.
	 */
	private int createOkrCustomFieldCellDataForObjKr(String locale, Map<String, Object> argMap, Row row, int colnum,
			List<String> selectedOptions, List<String> selectedUsers, Optional<OkrCustomField> ocf) {

		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);

		// Callers reach this only with a present entry; the check guards the get calls below.
		if (ocf.isPresent()) {
			CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(ocf.get().getCustomField().getType());
			switch (type) {
			case SINGLE_LINE_TEXT:
				colnum = setColumnValue(row, colnum, false, ocf.get().getStringValue(),cellStyle);
				break;
			case MULTI_LINE_TEXT:
				String text = adfRenderService.jsonToText(ocf.get().getStringValue());
				colnum = setColumnValue(row, colnum, false, text ,cellStyle);
				break;
			case SINGLE_SELECT_LIST:
				Optional<? extends CustomFieldOption> selOption = ocf.get().getCustomField().getOptions().stream()
				.filter(opt -> opt.getId().equals(ocf.get().getLongValue())).findFirst();
				colnum = setColumnValue(row, colnum, false, selOption.isPresent() ? selOption.get().getName() : "",cellStyle);
				break;
			case MULTI_SELECT_LIST:
				String joinedOptionsList = String.join(", ", selectedOptions);
				colnum = setColumnValue(row, colnum, false, joinedOptionsList,cellStyle);
				break;
			case NUMBER:
				colnum = setColumnValue(row, colnum, true, ocf.get().getDoubleValue().toString(),numCellStyle);
				break;
			case DATE_PICKER:
				colnum = setDateColumnValue(row, colnum, ocf.get().getDatetimeValue(), dateCellStyle);
				break;
			case SINGLE_USER_PICKER:
				// Single user: display name plus status suffix, in the same form as owner columns.
				String displayVal = ocf.get().getUserValue().getDisplayName()+ ExportUtil.getUserStatusTitle(ocf.get().getUserValue().getStatus(), locale);
				colnum = setColumnValue(row, colnum, false, displayVal,cellStyle);
				break;
			case MULTI_USER_PICKER:
				String joinedUsersList = String.join(", ", selectedUsers);
				colnum = setColumnValue(row, colnum, false, joinedUsersList,cellStyle);
				break;
			default:				
			}
		}
		return colnum;
	}

	/**
	 * Collects option and user names for one objective-level custom field into the two lists
	 * passed in. An entry is used only when its field is multi-select or multi-user, it belongs to
	 * this objective, it has no key result, and it is for custFieldId. Every other entry is
	 * skipped.
	 */
	private void setMultiSelectOptionsAndUsers(Objective o, String locale, Long custFieldId,
	List<String> selectedOptions, List<String> selectedUsers) {

		for (OkrCustomField okrCf : o.getOkrCustomFields()) {
		//select the object with selected custom field and objective and no kr's
		if ((okrCf.getCustomField().getType() != CustomFieldTypeEnum.MULTI_SELECT_LIST.value()
			&& okrCf.getCustomField().getType() != CustomFieldTypeEnum.MULTI_USER_PICKER.value())
			|| (!okrCf.getObjective().getId().equals(o.getId())) || okrCf.getKeyResult() != null
			|| (!okrCf.getCustomField().getId().equals(custFieldId))) {
			continue;
		}
			createOptionsAndUsersList(locale, selectedOptions, selectedUsers, okrCf);
		}
	}

	/**
	 * Appends to the matching list. A multi-select entry adds the name of the option whose id
	 * equals its long value, or nothing if none matches. A multi-user entry adds the user's
	 * display name plus status suffix. A null long or user value adds nothing.
	 */
	private void createOptionsAndUsersList(String locale, List<String> selectedOptions, List<String> selectedUsers,
			OkrCustomField okrCf) {
		if (okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_SELECT_LIST.value()
				&& (okrCf.getLongValue() != null)) {

			Optional<? extends CustomFieldOption> selOption = okrCf.getCustomField().getOptions().stream()
					.filter(opt -> opt.getId().equals(okrCf.getLongValue())).findFirst();
			if (selOption.isPresent()) {
				selectedOptions.add(selOption.get().getName());
			}
		} else if (okrCf.getCustomField().getType() == CustomFieldTypeEnum.MULTI_USER_PICKER.value()
				&& (okrCf.getUserValue() != null)) {
			String displayVal = okrCf.getUserValue().getDisplayName()
					+ ExportUtil.getUserStatusTitle(okrCf.getUserValue().getStatus(), locale);
			selectedUsers.add(displayVal);
		}
	}

	/**
	 * Grade cells are written only when the view has a grade column; otherwise rownum comes back
	 * unchanged.
	 */
	private int addObjectiveGrade(Objective o, int colnum, int rownum, Row row, Sheet sheet,
	ObjectiveViewVo view,Map<String, Object> argMap) {
		if (isGradeColumn(view)) {
			rownum = createObjGradeCells(o, colnum, rownum, row, sheet, argMap,view);
		}
		return rownum;
	}
	
	/**
	 * Writes the date as text from DateFormatter.formatCompleteDate, not as a date value. A null
	 * date still creates a styled empty cell so the following columns stay aligned. Returns colnum
	 * + 1.
	 */
	private int setCreatedModifiedColumnValue(Row row,int colnum,Date date,CellStyle dateCellStyle) {
		Cell createdDateCell = row.createCell(colnum++);
		if(date!=null) {
			createdDateCell.setCellValue(DateFormatter.formatCompleteDate(date));
		}
		createdDateCell.setCellStyle(dateCellStyle);
		return colnum;
	}
	
	/**
	 * Writes the user's display name plus status suffix; a null user gives a styled empty cell.
	 * Returns colnum + 1.
	 */
	private int setCreatedByModifiedByColumnValue(Row row,int colnum,User user,CellStyle cellStyle,String locale) {
		Cell createdByCell = row.createCell(colnum++);
		if(user!=null) {
			createdByCell.setCellValue(user.getDisplayName()+ ExportUtil.getUserStatusTitle(user.getStatus(), locale));
		}
		createdByCell.setCellStyle(cellStyle);
		return colnum;
	}
 	
	/**
	 * Creates no cell when the score setting is off, matching the header. Otherwise it writes the
	 * score as a number, or a blank cell when the score is null, and returns colnum + 1.
	 */
	private int setConfidenceScoreColumnValue(boolean confScoreEnabled,Row row,int colnum,CellStyle numCellStyle,Double confScore) {
		if(confScoreEnabled) {
	 		Cell confidenceScoreCell = row.createCell(colnum++);
	 		if (confScore != null) {
	 			confidenceScoreCell.setCellType(CellType.NUMERIC);
	 			confidenceScoreCell.setCellValue(confScore);
	 		} else {
	 			confidenceScoreCell.setCellType(CellType.BLANK);
	 		}
	 		confidenceScoreCell.setCellStyle(numCellStyle);
		}
 		return colnum;
	}
	
	/**
	 * Always creates one cell; the team name is written only for team-type objectives that have a
	 * team. Key-result and action rows pass their parent objective, so they show the same team.
	 */
	private int setTeamColumnValue(Row row,int colnum,Objective o,CellStyle cellStyle,String locale) {
 		Cell teamCell = row.createCell(colnum++);
 		teamCell.setCellStyle(cellStyle);
 		if(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(o.getType()) && o.getTeam()!=null) {
 			String teamName = getTeamName(o.getTeam(),locale);
 			teamCell.setCellValue(teamName);
 		}
		return colnum;
	}
 	
	/**
	 * Writes a real date value, shown through the date style; null leaves a styled empty cell.
	 * Returns colnum + 1.
	 */
	private int setDateColumnValue(Row row,int colnum,Date date,CellStyle cellStyle) {
 		Cell startCell = row.createCell(colnum++);
 		startCell.setCellStyle(cellStyle);
 		Optional.ofNullable(date).ifPresent(startCell::setCellValue);
		return colnum;
	}
	
	/**
	 * Maps each source objective's serial number to "OBJ-" plus the number, in source-list order;
	 * a null list gives an empty list.
	 */
	private List<String> getContributingToIds(Objective o) {
		return Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream().map(Objective::getSrNo).map(srNo -> "OBJ-" + srNo).collect(Collectors.toList());
	}
	
	/**
	 * Titles of the source objectives in the same order as getContributingToIds, so the two
	 * columns line up item by item.
	 */
	private List<String> getContributingToTitles(Objective o) {
			return Optional.ofNullable(o.getSourceList()).orElse(Collections.emptyList()).stream().map(Objective::getTitle).collect(Collectors.toList());
	}
		
	/**
	 * Shared text-cell writer: it always creates one cell at colnum and returns colnum + 1, which
	 * keeps columns aligned even for empty values. When isNumericColumn is true, the cell type is
	 * set to NUMERIC before the String value is written.
	 */
	private int setColumnValue(Row  row,int colnum,boolean isNumericColumn,String value,CellStyle cellStyle) {
		Cell cell = row.createCell(colnum++);
		if(isNumericColumn) {
			cell.setCellType(CellType.NUMERIC);
		}
 		cell.setCellValue(value);
 		cell.setCellStyle(cellStyle);
 		return colnum;
	}


	/**
	 * Writes the objective-level grades, those with no key result, starting at colnum. The first
	 * grade uses the objective's own row. Each further grade gets a new row, with columns 0 to
	 * colnum - 1 filled by styled blanks, and rownum advances for it. Example: three such grades,
	 * objective on row 4 and rownum 5 on entry, land on rows 4, 5 and 6 and return 7. With no
	 * grades at all, blank grade cells are written instead.
	 */
	private int createObjGradeCells(Objective o, int colnum, int rownum, Row row, Sheet sheet, Map<String, Object> argMap,	ObjectiveViewVo view) {
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		String locale = (String) argMap.get(LOCALE);
		
		List<ObjectiveGrade> grades = o.getGrades();
		if (CollectionUtils.isEmpty(grades)) {
 			createEmptyGradeColumn(view, row, colnum, cellStyle, numCellStyle);
			return rownum; // no grades found
		}

		Row gradeRow = row;
		// gradeRows counts grades already placed; zero means the next grade still goes on the
		// objective's own row. If every grade belongs to a key result, the loop never runs and
		// this row gets no grade cells.
		int gradeRows = 0;

		// create each grade row for each objective
		for (ObjectiveGrade og : grades.stream().filter(og -> og.getKeyResult() == null).collect(Collectors.toList())) {
			// Each grade restarts at the same column, so every grade lines up under the grade
			// headings.
			int gradeColStart = colnum;
			if (gradeRows != 0) {
				gradeRow = sheet.createRow(rownum++);

				for (int grCnt = 0; grCnt < gradeColStart; grCnt++) {
					Cell dummyCell = gradeRow.createCell(grCnt);
					dummyCell.setCellStyle(cellStyle);
				}
			}
			gradeRows++;

			// grade row data
			for (String viewColumn : view.getColumns()) {
				switch (viewColumn) {
				case "gradedBy":
					gradeColStart = setCreatedByModifiedByColumnValue(gradeRow,gradeColStart,og.getCreator(),cellStyle,locale);
					break;
				case "gradedOn":
					gradeColStart = setCreatedModifiedColumnValue(gradeRow,gradeColStart,og.getCreated(),dateCellStyle);
					break;
				case "gradeModifiedBy":
					gradeColStart = setCreatedByModifiedByColumnValue(gradeRow,gradeColStart,og.getModifiedByUser(),cellStyle,locale);
					break;
				case "gradeModifiedOn":
					gradeColStart = setCreatedModifiedColumnValue(gradeRow,gradeColStart,og.getModified(),dateCellStyle);
					break;
				case "grades":
					// Written as obtained over maximum, e.g. 7 and 10 give "7 / 10".
					gradeColStart = setColumnValue(gradeRow,gradeColStart,false,og.getGradeObtained() + " / " + og.getGradeMaxLimit(),cellStyle);
					break;
				case "gradesRemark":
					// The remark is passed through jsonToText before writing.
					String message = adfRenderService.jsonToText(og.getMessage());
					gradeColStart = setColumnValue(gradeRow,gradeColStart,false,message,cellStyle);
					break;
				default:
					break;
				}
			}
		}

		return rownum;
	}

	/**
	 * Returns rownum unchanged for an objective without key results. For each key result it writes
	 * its row plus any extra grade rows, then one row per action when there are any. rownum is
	 * threaded through so no rows overlap.
	 */
	private int createKrRows(Objective o, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum,
			Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {

		// no kr found
		if (CollectionUtils.isEmpty(o.getChildren())) {
			return rownum;
		}

		for (KeyResult kr : o.getChildren()) {
			// kr
			rownum = createKrRow(o, kr, sheet, confStatusSettings, rownum, argMap, view, customFields);

			// kr actions
			if (CollectionUtils.isNotEmpty(kr.getChildren())) {
				rownum = createKrActionRows(kr, sheet, rownum, argMap, o, view, customFields);
			}
		}

		return rownum;
	}

	/**
	 * Writes a key result's row at rownum and returns the next free row. Column 0 is "KR - "
	 * followed by the localized type label and, for metric key results, the behavior label. The
	 * other columns mirror createObjectiveRow, so values land under the same headings. Key-result
	 * data fills a column where it exists and a blank cell otherwise (cycle, labels, visibility).
	 * contributingTo points at the parent objective.
	 */
	private int createKrRow(Objective o, KeyResult kr, Sheet sheet, List<ConfidenceStatus> confStatusSettings, int rownum,
										Map<String, Object> argMap, ObjectiveViewVo view, List<CustomField> customFields) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean)argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean)argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean)argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		
		// krCellStyle is the same CellStyle object as the shared cellStyle, not a copy, so the
		// indent set here applies to every cell using that style across the sheet.
		CellStyle krCellStyle = cellStyle;
		krCellStyle.setIndention((short) 1);

		Row krRow = sheet.createRow(rownum++);
		int colnum = 0;
		Cell typeCell = krRow.createCell(colnum++);

		StringBuilder typeCellValue = new StringBuilder();
		typeCellValue.append(i18n.getLocaleText("com.lantetia.apps.okr.kr", locale));
		typeCellValue.append(" - ");
		typeCellValue.append(i18n.getLocaleText(KeyResultsEnum.getTypeLabel(kr.getType()),locale));

		if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
			typeCellValue.append(" ");
			typeCellValue.append(i18n.getLocaleText(KeyResultBehaviorEnum.getBehaviorLabel(kr.getBehavior()),locale));
		}

		typeCell.setCellValue(typeCellValue.toString());
		typeCell.setCellStyle(krCellStyle);
	
		if (CollectionUtils.isNotEmpty(view.getColumns())) {
			for (String viewColumn : view.getColumns()) {
				if (viewColumn.startsWith("custom_")) {

					Long custFieldId = Long.parseLong(viewColumn.substring("custom_".length()));

					Optional<CustomField> custField = customFields.stream()
							.filter(cf -> cf.getId().equals(custFieldId)).findFirst();

					if (custField.isPresent()) 
						colnum = createKrCustomFieldsRowsData(kr, locale, argMap, krRow, colnum, custFieldId);
					
				} else {
					switch (viewColumn) {
					case "id":
						colnum = setColumnValue(krRow,colnum,true,"KR-"+kr.getSrNo(),numCellStyle);
						break;
					case "title":
						colnum = setColumnValue(krRow,colnum,false,getKrTitle(kr),cellStyle);
						break;
					case "unit":
						// Unit is always blank on key-result rows, but the cell exists when units
						// are enabled so later columns stay aligned.
						colnum = setColumnValueBasedOnSetting(unitsEnabled,krRow,colnum,false,"",cellStyle);
						break;
					case "description":
						String description = adfRenderService.jsonToText(getKrDescription(kr));
						colnum = setColumnValue(krRow,colnum,false,description,cellStyle);
						break;
					case "contributingToId":
						colnum = setColumnValue(krRow,colnum,false,"OBJ-"+kr.getObjective().getSrNo(),cellStyle);
						break;
					case "contributingToTitle":
						colnum = setColumnValue(krRow,colnum,false,kr.getObjective().getTitle(),cellStyle);
						break;
					case "owner":
						colnum = setColumnValue(krRow,colnum,false,getKrOwner(kr,locale),cellStyle);
						break;
					case "status":
						// rownum has already advanced past this row, and createKrStatusCells
						// relies on that when it merges on rownum - 1.
						colnum = createKrStatusCells(sheet,kr,krRow,colnum,rownum,argMap);
						break;
					case "progress":
						colnum = setColumnValue(krRow,colnum,true,kr.getProgress().toString(),numCellStyle);
						break;
					case "objectiveCycle":
						Cell cycleCell = krRow.createCell(colnum++);
						cycleCell.setCellStyle(cellStyle);
						break;
					case "startDate":
						colnum = setDateColumnValue(krRow,colnum,kr.getStartDate(),dateCellStyle);
						break;
					case "dueDate":
						colnum = setDateColumnValue(krRow,colnum,kr.getDueDate(),dateCellStyle);
						break;
					case "team":
						colnum = setTeamColumnValue(krRow,colnum,o,cellStyle,locale);
						break;
					case "labels":
						Cell labelsCell = krRow.createCell(colnum++);
						labelsCell.setCellStyle(cellStyle);
						break;
					case "weight":
						// Unlike the objective row, which lists source weights as text, this
						// writes the key result's own weight.
						colnum = setColumnValueBasedOnSetting(showWeight,krRow,colnum,true,kr.getWeightage().toString(),numCellStyle);
						break;
					case "lastPunchIn":
						colnum = setColumnValue(krRow,colnum,false,kr.getPunchInTime() != null ? DateFormatter.formatCompleteDate(kr.getPunchInTime()) : "",dateCellStyle);
						break;
					case "confidenceStatus":
						String confStatusLabel = confStatusSettings.stream().filter(s -> s.getConfStatusType().equals(kr.getConfStatus())).findFirst().map(ConfidenceStatus::getName).orElse("");
						// Unlike objective rows, the status label is shown only when confidence
						// scores are enabled; the cell is created either way.
						colnum = setColumnValue(krRow,colnum,false,confScoreEnabled? confStatusLabel : "",cellStyle);
						break;
					case "confidenceScore":
						colnum = setConfidenceScoreColumnValue(confScoreEnabled,krRow,colnum,numCellStyle,kr.getConfScore());
						break;
					case "visibility":
						Cell visibilityCell = krRow.createCell(colnum++);
						visibilityCell.setCellStyle(cellStyle);
						break;
					case "ownerTeams":
						colnum = setColumnValue(krRow,colnum,false,getOwnerTeams(kr.getOwner(),locale),cellStyle);
						break;
					case "latestComment":
						colnum = setColumnValue(krRow,colnum,false,getLatestComment(o,kr),cellStyle);
						break;
					case "commentBy":
						colnum = setColumnValue(krRow,colnum,false,getLatestCommentBy(o,kr,locale),cellStyle);
						break;
					case "commentDate":
						Date cDate = getLatestCommentDate(o,kr);
						
						colnum = setCreatedModifiedColumnValue(krRow,colnum,cDate,dateCellStyle);
						break;
					case "createdBy":
						colnum = setCreatedByModifiedByColumnValue(krRow,colnum,kr.getCreatedByUser(),cellStyle,locale);
						break;
					case "created":
						colnum = setCreatedModifiedColumnValue(krRow,colnum,kr.getCreated(),dateCellStyle);
						break;
					case "modifiedBy":
						colnum = setCreatedByModifiedByColumnValue(krRow,colnum,kr.getModifiedByUser(),cellStyle,locale);
						break;
					case "modified":
						colnum = setCreatedModifiedColumnValue(krRow,colnum,kr.getModified(),dateCellStyle);
						break;
					default:
						break;
					}	
				}
			}
		}

		// colnum is the first grade column. It must be stored before addKRGrade on every
		// key-result row, or createKrGradeCells would read the value left by the previous key
		// result.
		argMap.put(COLNUM, colnum);
		rownum = addKRGrade(sheet, o, kr, krRow, rownum, argMap, view);
		return rownum;
	}
	
	/**
	 * Key-result counterpart of createObjCustomFieldsRowsData. It collects multi-select option
	 * names and multi-user names from this field's entries tied to this key result, then writes
	 * one cell. The cell is blank when the key result has no custom values, or when the first
	 * entry for the field has no key result or no typed value.
	 */
	private int createKrCustomFieldsRowsData(KeyResult kr, String locale, Map<String, Object> argMap, Row krRow, int colnum,
			Long custFieldId) {
		if (kr.getOkrCustomFields() != null && !kr.getOkrCustomFields().isEmpty()) {

			List<String> selectedOptions = new ArrayList<>();
			List<String> selectedUsers = new ArrayList<>();

			for (OkrCustomField okrCf : kr.getOkrCustomFields()) {
				// select the object with selected custom field and kr
				if ((okrCf.getCustomField().getType() != CustomFieldTypeEnum.MULTI_SELECT_LIST.value()
						&& okrCf.getCustomField().getType() != CustomFieldTypeEnum.MULTI_USER_PICKER.value())
						|| okrCf.getKeyResult() == null || !(okrCf.getKeyResult().getId().equals(kr.getId())) || (!okrCf.getCustomField().getId().equals(custFieldId))) {
					continue;
				}

				createOptionsAndUsersList(locale, selectedOptions, selectedUsers, okrCf);
			}

			Optional<OkrCustomField> ocf = kr.getOkrCustomFields().stream()
					.filter(c -> c.getCustomField().getId().equals(custFieldId)).findFirst();

			if (!ocf.isPresent() || ocf.get().getKeyResult() == null
					|| (StringUtils.isBlank(ocf.get().getStringValue()) && ocf.get().getLongValue() == null
							&& ocf.get().getDatetimeValue() == null && ocf.get().getDoubleValue() == null)) {

				colnum = setColumnValue(krRow, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));

			} else {
				colnum = createOkrCustomFieldCellDataForObjKr(locale, argMap, krRow, colnum, selectedOptions,
						selectedUsers, ocf);
			}

		} else {
			colnum = setColumnValue(krRow, colnum, false, "", (CellStyle) argMap.get(CELL_STYLE));
		}

		return colnum;

	}

	/**
	 * Only when the view has a grade column; rownum is returned unchanged otherwise.
	 */
	private int addKRGrade(Sheet sheet, Objective o, KeyResult kr, Row krRow, int rownum,
	Map<String, Object> argMap, ObjectiveViewVo view) {
		if (isGradeColumn(view)) {
			rownum = createKrGradeCells(sheet, o, kr, krRow, rownum, argMap,view);
		}
		return rownum;

	}

	/**
	 * Same layout as createObjGradeCells, but the start column is read from argMap. The grades
	 * come from the parent objective's list, filtered to those whose key result id equals this key
	 * result's. The first grade shares the key-result row, and each further one adds a row
	 * prefilled with styled blanks in columns 0 to colnum - 1.
	 */
	private int createKrGradeCells(Sheet sheet, Objective o, KeyResult kr, Row krRow, int rownum,
			Map<String, Object> cellStyleMap,ObjectiveViewVo view) {

		List<ObjectiveGrade> grades = o.getGrades();
		String locale = (String) cellStyleMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) cellStyleMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) cellStyleMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) cellStyleMap.get(DATE_CELL_STYLE);
		int colnum = (int) cellStyleMap.get(COLNUM);

		// The blank case applies only when the objective has no grades at all; if it has grades
		// but none for this key result, no grade cells are written on this row.
		if (CollectionUtils.isEmpty(grades)) {
			createEmptyGradeColumn(view, krRow, colnum, cellStyle, numCellStyle);
			return rownum; // no grades found
		}

		Row krGradeRow = krRow;
		int gradeRows = 0;

		// create each grade row for each kr
		for (ObjectiveGrade og : grades.stream().filter(og -> og.getKeyResult() != null && kr.getId().equals(og.getKeyResult().getId())).collect(Collectors.toList())) {
			int gradeColStart = colnum;
			if (gradeRows != 0) {
				krGradeRow = sheet.createRow(rownum++);

				for (int grCnt = 0; grCnt < gradeColStart; grCnt++) {
					Cell dummyCell = krGradeRow.createCell(grCnt);
					dummyCell.setCellStyle(cellStyle);
				}
			}
			gradeRows++;

			// grade row data
			for (String viewColumn : view.getColumns()) {
				switch (viewColumn) {
				case "gradedBy":
					gradeColStart = setCreatedByModifiedByColumnValue(krGradeRow,gradeColStart,og.getCreator(),cellStyle,locale);
					break;
				case "gradedOn":
					gradeColStart = setCreatedModifiedColumnValue(krGradeRow,gradeColStart,og.getCreated(),dateCellStyle);
					break;
				case "gradeModifiedBy":
					gradeColStart = setCreatedByModifiedByColumnValue(krGradeRow,gradeColStart,og.getModifiedByUser(),cellStyle,locale);
					break;
				case "gradeModifiedOn":
					gradeColStart = setCreatedModifiedColumnValue(krGradeRow,gradeColStart,og.getModified(),dateCellStyle);
					break;
				case "grades":
					gradeColStart = setColumnValue(krGradeRow,gradeColStart,false,og.getGradeObtained() + " / " + og.getGradeMaxLimit(),cellStyle);
					break;
				case "gradesRemark":
					String message = adfRenderService.jsonToText(og.getMessage());
					gradeColStart = setColumnValue(krGradeRow,gradeColStart,false,message,cellStyle);
					break;
				default:
					break;
				}
			}
		}
		
		return rownum;
	}
	
	/**
	 * Writes one empty cell per selected grade column, in view order, starting at colnum; the two
	 * date columns use the numeric style here. No column is returned, since grade cells are always
	 * last on a row.
	 */
	private void createEmptyGradeColumn(ObjectiveViewVo view,Row krRow,int colnum,CellStyle cellStyle,CellStyle numCellStyle) {
		for (String viewColumn : view.getColumns()) {
			// grade row data
			switch (viewColumn) {
			case "gradedBy":
				colnum = setColumnValue(krRow,colnum,false,"",cellStyle);
				break;
			case "gradedOn":
				colnum = setColumnValue(krRow,colnum,false,"",numCellStyle);
				break;
			case "gradeModifiedBy":
				colnum = setColumnValue(krRow,colnum,false,"",cellStyle);
				break;
			case "gradeModifiedOn":
				colnum = setColumnValue(krRow,colnum,false,"",numCellStyle);
				break;
			case "grades":
				colnum = setColumnValue(krRow,colnum,false,"",cellStyle);
				break;
			case "gradesRemark":
				colnum = setColumnValue(krRow,colnum,false,"",cellStyle);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the three status cells for a key result and returns colnum + 3. Metric key results
	 * fill them separately with original, current and target values as numbers, matching the three
	 * sub-headings. Every other type writes one text value in the first cell and merges the three
	 * on row rownum - 1; callers pass rownum already advanced past this row.
	 */
	private int createKrStatusCells(Sheet sheet, KeyResult kr, Row krRow, int colnum, int rownum, Map<String, Object> argMap) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		
		if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(numCellStyle);
			statusCell.setCellValue(kr.getOriginalValue().doubleValue());

			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(numCellStyle);
			statusCell1.setCellValue(kr.getCurrentValue().doubleValue());

			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(numCellStyle);
			statusCell2.setCellValue(kr.getTargetRange());
			
		} else if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			// The to-do state is looked up by the name stored in issueDetails; no match gives an
			// empty cell.
			TodoStatusEnum status = TodoStatusEnum.getByName(kr.getIssueDetails());
			statusCell.setCellValue(status != null ? i18n.getLocaleText(status.getI18nKey(), locale) : "");
			
			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);

			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);

			sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));

		} else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			// content row
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			// For Jira-issue key results the status is the statusName field of the issue-details
			// JSON.
			statusCell.setCellValue(getValueFromIssueDetails(kr.getIssueDetails(), "statusName"));

			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);

			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);

			sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));
			
		} else {
			int statusColStart = colnum;
			Cell statusCell = krRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			// Any other type writes issueDetails as it is stored.
			statusCell.setCellValue(kr.getIssueDetails());

			Cell statusCell1 = krRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);

			Cell statusCell2 = krRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);

			sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));
		}
		
		return colnum;
	}
	
	/**
	 * Jira-issue key results get a space and the issueSummary field of the issue details appended;
	 * other types return the title unchanged.
	 */
	private String getKrTitle(KeyResult kr) {
		String krTitle = kr.getTitle();
		if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			krTitle = krTitle + " " + getValueFromIssueDetails(kr.getIssueDetails(), "issueSummary");
		}
		return krTitle;
	}
	
	/**
	 * Jira-issue key results return the textDescription field of the issue details; others return
	 * the stored description converted by jsonToText.
	 */
	private String getKrDescription(KeyResult kr) {
		String description = kr.getDescription();
		if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			description = getValueFromIssueDetails(kr.getIssueDetails(), "textDescription");
 		} else {
 			description = adfRenderService.jsonToText(description);
		}
		return description;
	}
	
	/**
	 * Reads one top-level field of an issue-details JSON string as a string. Blank input, a JSON
	 * null, a missing field or a field set to null all give "". Invalid JSON makes Gson throw, as
	 * does a top-level value that is not an object; either ends the export through the catch in
	 * exportOkrs. Example: {"statusName":"Done"} with "statusName" returns "Done".
	 */
	private String getValueFromIssueDetails(String issueDetails,String field) {
		String statusStr = "";
		if (StringUtils.isNotBlank(issueDetails)) {
			JsonElement issueDetailsJson = new JsonParser().parse(issueDetails);
			if (issueDetailsJson != null && !issueDetailsJson.isJsonNull()) {
				JsonElement elm = issueDetailsJson.getAsJsonObject().get(field);
				statusStr = elm != null && !elm.isJsonNull() ? elm.getAsString() : "";
			}
		}
		return statusStr;
	}
	
	/**
	 * With an owner set: display name plus status suffix. Without one, Jira-issue key results show
	 * the localized unassigned text and other types an empty string.
	 */
	private String getKrOwner(KeyResult kr,String locale) {
		if(kr.getOwner()!=null) {
			return kr.getOwner().getDisplayName()+ExportUtil.getUserStatusTitle(kr.getOwner().getStatus(), locale);
		}
		return KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())?i18n.getLocaleText("com.lantetia.apps.okr.unassigned",locale):"";
	}

	/**
	 * Writes one row per action of the key result and returns the next free row. Column 0 is the
	 * localized action label, " - ", and a type label from i18n.getText, which takes no locale.
	 * Columns mirror the objective layout, and most are blank, custom-field columns always. The id
	 * column holds the action's own id rather than a serial number. Grade columns get blank cells
	 * so the row reaches full width.
	 */
	private int createKrActionRows(KeyResult kr, Sheet sheet, int rownum,	Map<String, Object> argMap, Objective o, ObjectiveViewVo view, List<CustomField> customFields) {
		String locale = (String) argMap.get(LOCALE);
		CellStyle cellStyle = (CellStyle) argMap.get(CELL_STYLE);
		CellStyle numCellStyle = (CellStyle) argMap.get(NUM_CELL_STYLE);
		CellStyle dateCellStyle = (CellStyle) argMap.get(DATE_CELL_STYLE);
		boolean unitsEnabled = (boolean)argMap.get(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean showWeight = (boolean)argMap.get(SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
		boolean confScoreEnabled = (boolean)argMap.get(SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
		
		CellStyle krActionCellStyle = cellStyle;
		// The same shared style object again, now set to indent 2; this also changes the indent of
		// every other cell styled with cellStyle.
		krActionCellStyle.setIndention((short) 2);
		
		for (KeyResultAction kra : kr.getChildren()) {
			Row kraRow = sheet.createRow(rownum++);
			int colnum = 0;
			Cell typeCell = kraRow.createCell(colnum++);
			typeCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.kr.action", locale) + " - "
						+ i18n.getText(KeyResultActionTypeEnum.getLabel(kra.getType())));
			typeCell.setCellStyle(krActionCellStyle);

			if (CollectionUtils.isNotEmpty(view.getColumns())) {
				for (String viewColumn : view.getColumns()) {
					if (viewColumn.startsWith("custom_")) {
						// Custom-field columns are blank on action rows but still take a cell when
						// the field is exported.
						colnum = getColNumForActionRow(customFields, cellStyle, kraRow, colnum, viewColumn);
					} else {
						switch (viewColumn) {
						case "id":
							// The plain id, with no OBJ- or KR- style prefix.
							colnum = setColumnValue(kraRow,colnum,true,kra.getId().toString(),numCellStyle);
							break;
						case "title":
							colnum = setColumnValue(kraRow,colnum,false,getKrActionTitle(kra),cellStyle);
							break;
						case "unit":
							colnum = setColumnValueBasedOnSetting(unitsEnabled,kraRow,colnum,false,"",cellStyle);
							break;
						case "description":
							colnum = setColumnValue(kraRow,colnum,false,getKraDescription(kra),cellStyle);
							break;
						case "contributingToId":
							// Points to the parent key result, e.g. "KR-3".
							colnum = setColumnValue(kraRow,colnum,false,"KR-"+kra.getKeyResult().getSrNo(),cellStyle);
							break;
						case "contributingToTitle":
							colnum = setColumnValue(kraRow,colnum,false,kra.getKeyResult().getTitle(),cellStyle);
							break;
						case "owner":
							colnum = setColumnValue(kraRow,colnum,false,getKrActionOwner(kra,locale),cellStyle);
							break;
						case "status":
							// rownum has already advanced past the action row, so the merge inside
							// targets this row.
							colnum = createKrActionStatusCells(sheet, kraRow, kra, rownum, colnum, cellStyle);
							break;
						case "progress":
							colnum = setColumnValue(kraRow,colnum,true,"",numCellStyle);
							break;
						case "objectiveCycle":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "startDate":
							colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
							break;
						case "dueDate":
							colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
							break;
						case "team":
							colnum = setTeamColumnValue(kraRow,colnum,o,cellStyle,locale);
							break;
						case "labels":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "weight":
							colnum = setColumnValueBasedOnSetting(showWeight,kraRow,colnum,false,"",numCellStyle);
							break;
						case "lastPunchIn":
							colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
							break;
						case "confidenceStatus":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "confidenceScore":
							colnum = setColumnValueBasedOnSetting(confScoreEnabled,kraRow,colnum,false,"",numCellStyle);
							break;
						case "visibility":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "ownerTeams":
							colnum = setColumnValue(kraRow,colnum,false,getOwnerTeams(kra.getOwner(),locale),cellStyle);
							break;
						case "latestComment":
							colnum = setColumnValue(kraRow,colnum,false,getActionLatestComment(kra),cellStyle);
							break;
						case "commentBy":
							colnum = setColumnValue(kraRow,colnum,false,getActionLatestCommentBy(locale, kra),cellStyle);
							break;
						case "commentDate":
							colnum = setCreatedModifiedColumnValue(kraRow,colnum,getActionLatestCommentDate(kra),dateCellStyle);
							break;
						case "createdBy":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "created":
							colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
							break;
						case "modifiedBy":
							colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
							break;
						case "modified":
							colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
							break;
						default:
							break;
						}
					}
				}
			}
		
			// Grade columns on action rows are always empty cells.
			addKRActionGradeColumn(view, kraRow, colnum, cellStyle, dateCellStyle);
		}
		return rownum;
	}
	
	/**
	 * Created date of the action's latest comment, or null when there is none;
	 * setCreatedModifiedColumnValue writes null as a blank cell.
	 */
	private Date getActionLatestCommentDate(KeyResultAction kra) {
		return kra.getLatestComment()!=null?kra.getLatestComment().getCreatedDate():null;
	}

	/**
	 * Empty when there is no latest comment or it has no user.
	 */
	private String getActionLatestCommentBy(String locale, KeyResultAction kra) {
		return kra.getLatestComment()!=null && kra.getLatestComment().getUser()!=null?
					kra.getLatestComment().getUser().getDisplayName()+ExportUtil.getUserStatusTitle(kra.getLatestComment().getUser().getStatus(), locale):"";
	}
	
	/**
	 * The comment text is written as stored, without the jsonToText conversion used for objective
	 * comments.
	 */
	private String getActionLatestComment(KeyResultAction kra) {
		return kra.getLatestComment()!=null?kra.getLatestComment().getCommentText():"";
	}
	
	/**
	 * Writes a blank cell only when the custom_<id> column's field is in the exported list,
	 * matching the header; otherwise returns colnum unchanged.
	 */
	private int getColNumForActionRow(List<CustomField> customFields, CellStyle cellStyle, Row kraRow, int colnum,
			String viewColumn) {
		Long custFieldId = Long.parseLong(viewColumn.substring("custom_".length()));
		Optional<CustomField> custField = customFields.stream()
				.filter(cf -> cf.getId().equals(custFieldId)).findFirst();

		if (custField.isPresent()) {
			colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
		}
		return colnum;
	}
	
	/**
	 * Writes through setColumnValue only when the setting is on; otherwise it writes no cell and
	 * returns colnum unchanged, mirroring addColumnHeaderBasedOnSetting.
	 */
	private int setColumnValueBasedOnSetting(boolean settingEnabled,Row kraRow,int colnum,boolean isNumericColumn,String value,CellStyle style) {
		if(settingEnabled) {
			colnum = setColumnValue(kraRow,colnum,isNumericColumn,value,style);
		}
		return colnum;
	}
	
	/**
	 * Appends one empty cell for each grade column name in the view, in view order; with none
	 * selected it writes nothing, so no isGradeColumn check is needed.
	 */
	private void addKRActionGradeColumn(ObjectiveViewVo view, Row kraRow, int colnum, CellStyle cellStyle,	CellStyle dateCellStyle) {
		if (CollectionUtils.isNotEmpty(view.getColumns())) {
			for (String viewColumn : view.getColumns()) {
				switch (viewColumn) {
					case "gradedBy":
						colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
						break;
					case "gradedOn":
						colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
						break;
					case "gradeModifiedBy":
						colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
						break;
					case "gradeModifiedOn":
						colnum = setColumnValue(kraRow,colnum,false,"",dateCellStyle);
						break;
					case "grades":
						colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
						break;
					case "gradesRemark":
						colnum = setColumnValue(kraRow,colnum,false,"",cellStyle);
						break;
					default:
						break;
				}
			}
		}	
	}

	/**
	 * Writes the three merged status cells for an action; rownum must already point past the
	 * action row. Jira-issue actions show the statusName field parsed from the issue details, and
	 * the first cell stays empty when the details are blank. Other types show issueDetails as
	 * stored.
	 */
	private int createKrActionStatusCells(Sheet sheet, Row kraRow, KeyResultAction kra, int rownum, int colnum, CellStyle cellStyle) {
		if (KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())) {
			int statusColStart = colnum;
			Cell statusCell = kraRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);

			String issueDetails = kra.getIssueDetails();
			if (StringUtils.isNotBlank(issueDetails)) {
				JsonElement issueDetailsJson = new JsonParser().parse(issueDetails);
				if (issueDetailsJson != null && !issueDetailsJson.isJsonNull()) {
					JsonElement statusElm = issueDetailsJson.getAsJsonObject().get("statusName");
					String statusStr = statusElm != null && !statusElm.isJsonNull() ? statusElm.getAsString() : "";
					statusCell.setCellValue(statusStr);
				}
			}

			Cell statusCell1 = kraRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);

			Cell statusCell2 = kraRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);

			sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));

		} else {
			int statusColStart = colnum;
			Cell statusCell = kraRow.createCell(colnum++);
			statusCell.setCellStyle(cellStyle);
			statusCell.setCellValue(kra.getIssueDetails());

			Cell statusCell1 = kraRow.createCell(colnum++);
			statusCell1.setCellStyle(cellStyle);

			Cell statusCell2 = kraRow.createCell(colnum++);
			statusCell2.setCellStyle(cellStyle);

			sheet.addMergedRegion(new CellRangeAddress(rownum - 1, rownum - 1, statusColStart, colnum - 1));
		}
		return colnum;
	}
	
	/**
	 * Names of every team of the owner, each formatted by getTeamName and joined with ", "; a null
	 * owner gives "".
	 */
	private String getOwnerTeams(User owner,String locale) {
		List<String> teamList = Optional.ofNullable(owner).map(User::getTeams).orElse(Collections.emptySet()).stream().map(t -> getTeamName(t,locale)).collect(Collectors.toList());
		return String.join(", ", teamList);
	}

	/**
	 * Get team name with label name, marked when the team is inactive
	 * @param t team
	 * @param locale locale for the inactive marker
	 * @return team display name
	 */
	private String getTeamName(Team t,String locale) {
		StringBuilder teamName = new StringBuilder(t.getName());
		// Example: team "Core" with label "Eng" gives "Core (Eng)"; a null label or blank label
		// name adds nothing.
		if((t.getLabel() != null) && StringUtils.isNotBlank(t.getLabel().getName())) {
			teamName.append(" (").append(t.getLabel().getName()).append(")");
		}
		// Only an explicit false marks the team inactive; a null flag adds no marker.
		if(Boolean.FALSE.equals(t.getIsActive()))
			teamName.append(" ").append(i18n.getLocaleText(INACTIVE_TEXT, locale));
		return teamName.toString();
	}
	
	/**
	 * Same rule as getKrOwner, with the action type checked against the action type enum.
	 */
	private String getKrActionOwner(KeyResultAction kra,String locale) {
		if(kra.getOwner()!=null) {
			return kra.getOwner().getDisplayName()+ExportUtil.getUserStatusTitle(kra.getOwner().getStatus(), locale);
		}
		return KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())?i18n.getLocaleText("com.lantetia.apps.okr.unassigned",locale):"";
	}
	
	/**
	 * Jira-issue actions get a space and the issueSummary field appended; others return their
	 * title unchanged.
	 */
	private String getKrActionTitle(KeyResultAction kra) {
		String kraTitle = kra.getTitle();
		if(KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())) {
			kraTitle = kraTitle + " " + getValueFromIssueDetails(kra.getIssueDetails(), "issueSummary");
 		}
		return kraTitle;
	}

	/**
	 * Only Jira-issue actions get a description here, the textDescription field of the issue
	 * details; every other type gives "".
	 */
	private String getKraDescription(KeyResultAction kra) {
		String description = "";
		if(KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(kra.getType())) {
			description = getValueFromIssueDetails(kra.getIssueDetails(),"textDescription");
 		}
		return description;
	}
	
	/**
	 * Get localized visibility text for a visibility code
	 * @param visibility visibility code
	 * @param locale locale
	 * @return visibility text, empty for unknown codes
	 */
	private String getVisibility(int visibility,String locale) {
		switch(visibility) {
			case 1:
				return i18n.getLocaleText("com.lantetia.apps.okr.objective.shared.with.all.users", locale);
			case 3:
				return i18n.getLocaleText("com.lantetia.apps.okr.objective.visibility.selected.teams.or.users",locale);	
			case 4:
				return i18n.getLocaleText("com.lantetia.apps.okr.objective.visibility.all.users.in.the.unit",locale);	
			// Any other code, such as 0 or 2, gives an empty string.
			default:
				return "";
		}
	}

	/**
	 * For a Jira-issue key result with a latest issue comment, returns that comment's text as
	 * stored. Otherwise it converts the first comment from getComments with jsonToText; with no
	 * comments, jsonToText receives an empty string. Element 0 is taken as the latest, so the
	 * order of the objective's latest-comment list decides which comment is shown.
	 */
	private String getLatestComment(Objective obj,KeyResult kr) {
		if(kr!=null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment()!=null) {
			return kr.getLatestIssueComment().getCommentText();
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return adfRenderService.jsonToText(CollectionUtils.isNotEmpty(comments)?comments.get(0).getComment():"");
	}

	/**
	 * Uses the same selection as getLatestComment and returns the commenter's display name plus
	 * status suffix. It returns "" when there is no comment or when the Jira comment has no user.
	 */
	private String getLatestCommentBy(Objective obj,KeyResult kr,String locale) {
		if(kr!=null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment()!=null) {
			return kr.getLatestIssueComment().getUser()!=null?kr.getLatestIssueComment().getUser().getDisplayName()+
				ExportUtil.getUserStatusTitle(kr.getLatestIssueComment().getUser().getStatus(), locale):"";
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return CollectionUtils.isNotEmpty(comments)?comments.get(0).getUser().getDisplayName()+ExportUtil.getUserStatusTitle(comments.get(0).getUser().getStatus(), locale):"";
	}
	
	/**
	 * Uses the same selection as getLatestComment and returns the comment's creation date, or null
	 * when there is none, which becomes a blank cell.
	 */
	private Date getLatestCommentDate(Objective obj,KeyResult kr) {
		if(kr!=null && KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType()) && kr.getLatestIssueComment()!=null) {
			return kr.getLatestIssueComment().getCreatedDate();
		}
		List<ObjectiveComment> comments = getComments(obj, kr);
		return CollectionUtils.isNotEmpty(comments)?comments.get(0).getCreated():null;
	}

	/**
	 * With a key result, keeps the objective's latest comments whose key result id equals it.
	 * Without one, keeps comments that have no key result and whose objective id equals this
	 * objective's. The order of obj.getLatestComment() is preserved.
	 */
	private List<ObjectiveComment> getComments(Objective obj,KeyResult kr) {
		if(kr!=null) {
			return obj.getLatestComment().stream().filter(c -> c.getKeyResult()!=null && c.getObjective()!=null && 
														c.getKeyResult().getId().equals(kr.getId())).collect(Collectors.toList());
		}
		return obj.getLatestComment().stream().filter(c -> c.getKeyResult() == null && c.getObjective().getId().equals(obj.getId())).collect(Collectors.toList());
	}
}
