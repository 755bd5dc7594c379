/*
 * Builds a spreadsheet sheet that lists feedback entries for export. It writes into the HSSF
 * workbook it is given, or into a new one when none is given. exportFeedback lays out a two-row
 * header: fixed columns are merged down both rows, and UserExportService adds column groups for
 * the giver's and the receiver's user attributes. It then writes one data row per feedback,
 * walking the columns in the same order as the header. Two private helpers fill the message and
 * labels cells, and a third supplies the workbook. The caller gets back the workbook that now
 * holds the new sheet.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.service.FeedbackExportService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserExportService;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;
import com.atlassian.adf.Document;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackExportServiceImpl implements FeedbackExportService {
  private static Logger logger = LoggerFactory.getLogger(FeedbackExportServiceImpl.class);
  private final I18n i18n;

  @Inject
  public FeedbackExportServiceImpl(I18n i18n) {
    this.i18n = i18n;
  }

  @Override
  public HSSFWorkbook exportFeedback(Long companyId, User loggedInUser, HSSFWorkbook workbook, List<Feedback> feedbackList, FeedbackExportRequest fer) {
    logger.info("Export feedback list for user {}", loggedInUser.getId());
    String errorMsg = "There are " + feedbackList.size() + " feedback for user " + loggedInUser.getId();
    logger.info(errorMsg);
    // Must run before createSheet and the style lookups, because a null workbook is replaced here.
    workbook = getWorkBook(workbook);
    String locale = loggedInUser.getLocale();
    SettingService settingService = BeanCreator.getSettingService();
    // The leave setting and the leave name are read once, then passed to both the attribute header
    // helper and the attribute cell helper below.
    boolean isLeaveEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
    String leaveName = settingService.getSettingLeaveName(companyId);
    Sheet sheet = workbook.createSheet(i18n.getLocaleText("com.lantetia.apps.feedback.page.title", locale));
    ObjectMapper objectMapper = new ObjectMapper();
    // rownum counts rows as they are created: rows 0 and 1 form the header, so the first feedback
    // row is row 2.
    int rownum = 0;
    Row headerRow = sheet.createRow(rownum++);
    // Row 1 gets no fixed-column values, because each fixed column is merged over rows 0 and 1.
    sheet.createRow(rownum++);
    CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
    int colnum = 0;
    Cell dateHeadCell = headerRow.createCell(colnum++);
    dateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.date", locale));
    dateHeadCell.setCellStyle(headerStyle);
    // colnum has already moved past the cell just written, so colnum - 1 is that cell's column:
    // the date header is column 0, merged from row 0 to row 1.
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    Cell resourceIdHeadCell = headerRow.createCell(colnum++);
    resourceIdHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.resourceId", locale));
    resourceIdHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    Cell resourceTypeHeadCell = headerRow.createCell(colnum++);
    resourceTypeHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.resourceType", locale));
    resourceTypeHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    Cell feedbackByHeadCell = headerRow.createCell(colnum++);
    feedbackByHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.feedbackBy", locale));
    feedbackByHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    // A null selection becomes an empty list, so no extra columns are added. The same list is used
    // again for the data rows, which keeps values under their headers.
    List<SelectedAttributesVo> fbByAttributes = Optional.ofNullable(fer.getFbByAttributes()).orElse(Collections.emptyList())
      .stream().map(SelectedAttributesVo::new).collect(Collectors.toList());

    // One map serves both attribute header calls, and only its prefix entry changes between them.
    Map<String, Object> inputMap = new HashMap<>();
    inputMap.put(SettingsEnum.LEAVE_ENABLED.getSetting(), isLeaveEnabled);
    inputMap.put("locale", locale);
    inputMap.put("prefix", i18n.getLocaleText("com.lantetia.apps.feedback.feedbackBy", locale) + " - ");
    inputMap.put(SettingsEnum.SETTING_LEAVE_NAME.getSetting(), leaveName);

    // Returns the next free column after the giver's attribute headers, so every later column
    // shifts right by the number of columns this call adds.
    colnum = UserExportService.createUserAttrHeaders(sheet, headerRow, headerStyle, fbByAttributes, colnum, inputMap);

    Cell endDateHeadCell = headerRow.createCell(colnum++);
    endDateHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.feedbackFor", locale));
    endDateHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    List<SelectedAttributesVo> fbAboutAttributes = Optional.ofNullable(fer.getFbAboutAttributes()).orElse(Collections.emptyList())
      .stream().map(SelectedAttributesVo::new).collect(Collectors.toList());
    // Replaces the giver prefix before the receiver's attribute headers are built; the leave
    // entries stay as set above.
    inputMap.put("prefix", i18n.getLocaleText("com.lantetia.apps.feedback.feedbackFor", locale) + " - ");
    colnum = UserExportService.createUserAttrHeaders(sheet, headerRow, headerStyle, fbAboutAttributes, colnum, inputMap);

    Cell tagHeadCell = headerRow.createCell(colnum++);
    tagHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.tag", locale));
    tagHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    Cell descriptionHeadCell = headerRow.createCell(colnum++);
    descriptionHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.message", locale));
    descriptionHeadCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    Cell labelsHeadeCell = headerRow.createCell(colnum++);
    labelsHeadeCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.labels", locale));
    labelsHeadeCell.setCellStyle(headerStyle);
    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));

    //cell style for other rows (a simple one)
    CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
    // The company-dependent date style is used only for the created-date column.
    CellStyle dateCellStyle = ExportUtil.getDMYCellStyle(companyId, workbook);
    if (!feedbackList.isEmpty()) {
      for (Feedback feedback : feedbackList) {
        Row row = sheet.createRow(rownum++);
        colnum = 0;
        Cell dateCell = row.createCell(colnum++);
        dateCell.setCellValue(feedback.getCreated());
        dateCell.setCellStyle(dateCellStyle);

        Cell resourceIdCell = row.createCell(colnum++);
        resourceIdCell.setCellValue(feedback.getResourceId());
        resourceIdCell.setCellStyle(cellStyle);

        Cell resourceTypeCell = row.createCell(colnum++);
        resourceTypeCell.setCellValue(feedback.getResourceType());
        resourceTypeCell.setCellStyle(cellStyle);

        Cell feedbackByCell = row.createCell(colnum++);
        // Empty when the giver or its display name is missing; otherwise the display name followed
        // by the status title for the giver's status.
        feedbackByCell.setCellValue(feedback.getFeedbackBy() != null && feedback.getFeedbackBy().getDisplayName() != null ?
          feedback.getFeedbackBy().getDisplayName() + ExportUtil.getUserStatusTitle(feedback.getFeedbackBy().getStatus(), locale) : "");
        feedbackByCell.setCellStyle(cellStyle);

        // Passes fbByAttributes, the same list that built the giver headers, so each value lands
        // in its header's column.
        colnum = UserExportService.createUserAttrCells(row, cellStyle, fbByAttributes, colnum, isLeaveEnabled, locale, feedback.getFeedbackBy());

        Cell feedbackForCell = row.createCell(colnum++);
        // Empty when there is no receiver; otherwise the display name followed by the receiver's
        // status title.
        feedbackForCell.setCellValue(feedback.getFeedbackFor() != null ? feedback.getFeedbackFor().getDisplayName()
          + ExportUtil.getUserStatusTitle(feedback.getFeedbackFor().getStatus(), locale) : "");
        feedbackForCell.setCellStyle(cellStyle);

        colnum = UserExportService.createUserAttrCells(row, cellStyle, fbAboutAttributes, colnum, isLeaveEnabled, locale, feedback.getFeedbackFor());

        Cell feedbackTagCell = row.createCell(colnum++);
        feedbackTagCell.setCellValue(feedback.getTag() != null && feedback.getTag().getName() != null ?
          feedback.getTag().getName() : "");
        feedbackTagCell.setCellStyle(cellStyle);

        Cell feedbackMessageCell = row.createCell(colnum++);
        feedbackMessageCell.setCellStyle(cellStyle);
        // The style is applied even when the helper leaves the cell without a value because the
        // message is blank.
        addFeedbackDescription(feedback, objectMapper, feedbackMessageCell);

        // This is the last column, so colnum is not advanced.
        Cell labelsCell = row.createCell(colnum);
        labelsCell.setCellStyle(cellStyle);
        addFeedbackLabels(feedback, labelsCell);
      }
    }
    // Freezes the two header rows so they stay in view while scrolling; no columns are frozen.
    sheet.createFreezePane(0, 2 /**yoffset*/);
    ExportUtil.setColumnAutoSize(sheet);
    logger.info("Exported feedback list for user {}", loggedInUser.getId());
    return workbook;
  }

  /**
   * Writes the label names joined by a comma and a space, so labels A and B give "A, B". With null
   * or empty labels the cell is left without a value.
   */
  private void addFeedbackLabels(Feedback feedback, Cell labelsCell) {
    if (CollectionUtils.isNotEmpty(feedback.getLabels())) {
      List<String> labelNames = feedback.getLabels().stream().map(Label::getName).collect(Collectors.toList());
      String joined = String.join(", ", labelNames);
      labelsCell.setCellValue(joined);
    }
  }

  /**
   * Reads the message as a JSON Atlassian Document Format document and writes its plain text. If
   * parsing throws for any reason, the raw message is written instead, so plain-text messages
   * still export. A blank message leaves the cell empty.
   */
  private void addFeedbackDescription(Feedback feedback, ObjectMapper objectMapper, Cell feedbackMessageCell) {
    if (StringUtils.isNotBlank(feedback.getMessage())) {
      try {
        Document document = objectMapper.readValue(feedback.getMessage(), Document.class);
        feedbackMessageCell.setCellValue(document.text());
      } catch (Exception e) {
        feedbackMessageCell.setCellValue(feedback.getMessage());
      }
    }
  }

  /**
   * Lets the caller add this sheet to an existing workbook, or pass null to get a fresh one.
   */
  private HSSFWorkbook getWorkBook(HSSFWorkbook workbook) {
    if (workbook == null) {
      workbook = new HSSFWorkbook();
    }
    return workbook;
  }
}
