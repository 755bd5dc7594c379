/*
 * Builds the usage-report spreadsheet in the legacy Excel format: one sheet with a four-row header
 * and one row per user. exportReport first calls createHeaderRow, which lays out the header and
 * returns the first free row index, then writes data rows whose columns must line up with that
 * header. Column 0 is always the user; then come five OKR columns, five feedback columns and one
 * form column, each group present only when its flag is true. The same three flags drive both
 * steps, so adding, removing or reordering a column means changing both methods together. The
 * sheet name and every label are looked up through i18n in the requesting user's locale.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UsageReportExportService;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.List;

import javax.inject.Inject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UsageReportExportServiceImpl implements UsageReportExportService {

    private static Logger logger = LoggerFactory.getLogger(UsageReportExportServiceImpl.class);

    /**
     * Source of every localized string in the sheet (sheet name, group titles, column labels),
     * looked up by key and locale.
     */
    private final I18n i18n;

    @Inject
    public UsageReportExportServiceImpl(I18n i18n, SettingService settingService) {
        this.i18n = i18n;
    }

    /**
     * Returns the workbook it wrote into, or a new one when workbook is null, so a caller can add
     * this sheet next to others. The sheet name is a fixed localized text, so POI rejects a
     * workbook that already holds a sheet with that name.
     */
    @Override
    public HSSFWorkbook exportReport(Long companyId, User loggedInUser, HSSFWorkbook workbook, List<UsageReportVo> usageReports, boolean isOkrEnable, boolean isFeedbackEnable, boolean isFormEnable) {
        if (workbook == null) {
            workbook = new HSSFWorkbook();
        }
        // The requesting user's locale drives every label, including the status suffix added to
        // each user name.
        String locale = loggedInUser.getLocale();
        Sheet sheet = workbook.createSheet(i18n.getLocaleText("com.lantetia.apps.core.usage.report", locale));
        // Data starts at the index returned by the header builder, which is 4 because the header
        // fills rows 0 to 3.
        int rownum = createHeaderRow(workbook, sheet, isOkrEnable, isFeedbackEnable, isFormEnable, locale);
        CellStyle cellStyle = ExportUtil.getCellStyle(workbook);
        CellStyle numCellStyle = ExportUtil.getNumericCellStyle(workbook);
        // An empty list leaves a sheet holding only the header rows.
        if (!usageReports.isEmpty()) {
            for (UsageReportVo usageReport : usageReports) {
                // rownum advances once per report, so report i lands on row 4 + i.
                Row row = sheet.createRow(rownum++);
                int colnum = 0;
                Cell requestedForCell = row.createCell(colnum++);
                // Column 0 joins the display name with the status title ExportUtil gives for the
                // user's status in this locale; no separator is added here, so any spacing must
                // come from that title.
                requestedForCell.setCellValue(usageReport.getUser().getDisplayName() + ExportUtil.getUserStatusTitle(usageReport.getUser().getStatus(), locale));
                requestedForCell.setCellStyle(cellStyle);

                // OKR block, in the order objectives created, krs created, progress updates,
                // comments, attachments; this must match the label order in header row 2, or the
                // data is mislabeled.
                if (isOkrEnable) {
                    Cell cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getObjectivesCreatedCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getKrsCreatedCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getProgressUpdateCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getObjCommentsCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getObjAttachmentsCount());
                    cell.setCellStyle(numCellStyle);
                }
                // The feedback block starts at column 6 after the OKR block, or at column 1 when
                // OKR is off, because colnum only advances for groups actually written. Its order
                // (received, given, requested, not shared, comments) matches the labels received,
                // given, requested, notes, comments.
                if (isFeedbackEnable) {
                    Cell cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getCfReceivedCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getCfGivenCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getCfRequestedCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getCfNotSharedCount());
                    cell.setCellStyle(numCellStyle);
                    cell = row.createCell(colnum++);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getCfCommentsCount());
                    cell.setCellStyle(numCellStyle);
                }
                // The form column is always the last, so colnum is not advanced after it.
                if (isFormEnable) {
                    Cell cell = row.createCell(colnum);
                    cell.setCellType(CellType.NUMERIC);
                    cell.setCellValue(usageReport.getRfResponded());
                    cell.setCellStyle(numCellStyle);
                }
            }
        }
        logger.info("Exported usage report for company {}", companyId);
        return workbook;
    }

    /**
     * Writes rows 0 to 3 and returns 4. Rows 0 and 1 hold the group titles and rows 2 and 3 the
     * column labels. Every header cell is merged over its pair of rows, so rows 1 and 3 exist only
     * to be covered by merges. Example with OKR and forms on and feedback off: the group merges
     * cover column 0, columns 1 to 5 and column 6 over rows 0 and 1, and the labels sit in columns
     * 0 to 6 over rows 2 and 3.
     */
    private int createHeaderRow(HSSFWorkbook workbook, Sheet sheet, boolean isOkrEnable, boolean isFeedbackEnable, boolean isFormEnable, String locale) {
        int rownum = 0;
        Row headerRow = sheet.createRow(rownum++);
        // Row 1 stays empty; the vertical merges started in row 0 cover it.
        sheet.createRow(rownum++);

        CellStyle headerStyle = ExportUtil.getHeaderCellStyle(workbook);
        int colnum = 0;
        Cell itemTypeHeadCell = headerRow.createCell(colnum++);
        // The cell above the user column is blank but styled, then merged over rows 0 and 1, so
        // the title band has no gap.
        itemTypeHeadCell.setCellValue("");
        itemTypeHeadCell.setCellStyle(headerStyle);
        sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum - 1, colnum - 1));
        if (isOkrEnable) {
            Cell requestForHeadCell = headerRow.createCell(colnum++);
            // okrCellStart keeps the group's first column, because colnum has already moved past
            // it.
            int okrCellStart = colnum - 1;
            requestForHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.okr.page.server.title", locale));
            requestForHeadCell.setCellStyle(headerStyle);
            // Four more styled empty cells fill the rest of the OKR group, so the merged title
            // area has the header style over all five columns that match the five OKR data
            // columns.
            Cell okrCell = headerRow.createCell(colnum++);
            okrCell.setCellStyle(headerStyle);
            okrCell = headerRow.createCell(colnum++);
            okrCell.setCellStyle(headerStyle);
            okrCell = headerRow.createCell(colnum++);
            okrCell.setCellStyle(headerStyle);
            okrCell = headerRow.createCell(colnum++);
            okrCell.setCellStyle(headerStyle);
            // colnum - 1 is the group's last column, so the title spans all five OKR columns and
            // both rows.
            sheet.addMergedRegion(new CellRangeAddress(0, 1, okrCellStart, colnum - 1));
        }
        // Same layout as OKR: five columns starting wherever the previous group ended.
        if (isFeedbackEnable) {
            Cell requestForHeadCell = headerRow.createCell(colnum++);
            int feedbackCellStart = colnum - 1;
            requestForHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.feedback.page.title", locale));
            requestForHeadCell.setCellStyle(headerStyle);
            Cell feedbackCell = headerRow.createCell(colnum++);
            feedbackCell.setCellStyle(headerStyle);
            feedbackCell = headerRow.createCell(colnum++);
            feedbackCell.setCellStyle(headerStyle);
            feedbackCell = headerRow.createCell(colnum++);
            feedbackCell.setCellStyle(headerStyle);
            feedbackCell = headerRow.createCell(colnum++);
            feedbackCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(0, 1, feedbackCellStart, colnum - 1));
        }
        // The form group is a single column, so its merge is only vertical.
        if (isFormEnable) {
            Cell requestForHeadCell = headerRow.createCell(colnum++);
            int formCellStart = colnum - 1;
            requestForHeadCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.forms.page.title", locale));
            requestForHeadCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(0, 1, formCellStart, colnum - 1));
        }

        // Second header band: row 2 gets the labels and row 3 is created empty for their vertical
        // merges.
        Row headerRow3 = sheet.createRow(rownum++);
        sheet.createRow(rownum++);

        // The column index restarts at 0, so each label falls under its group title above.
        colnum = 0;
        Cell cell = headerRow3.createCell(colnum++);
        cell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.user", locale));
        cell.setCellStyle(headerStyle);
        // Each label is merged with the cell below it, giving it the same two-row height as the
        // title band.
        sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));

        if (isOkrEnable) {
            Cell okrCreatedcell = headerRow3.createCell(colnum++);
            okrCreatedcell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.objectives.created", locale));
            okrCreatedcell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell krCreated = headerRow3.createCell(colnum++);
            krCreated.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.krs.created", locale));
            krCreated.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell updatedCell = headerRow3.createCell(colnum++);
            updatedCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.progress.updated", locale));
            updatedCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell commentsCell = headerRow3.createCell(colnum++);
            commentsCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.comments", locale));
            commentsCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell attachmentCell = headerRow3.createCell(colnum++);
            attachmentCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.attachment.added", locale));
            attachmentCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
        }

        if (isFeedbackEnable) {
            Cell feedbackReceivedCell = headerRow3.createCell(colnum++);
            feedbackReceivedCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.received", locale));
            feedbackReceivedCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell feedbackGivenCell = headerRow3.createCell(colnum++);
            feedbackGivenCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.given", locale));
            feedbackGivenCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell feedbackRequestedCell = headerRow3.createCell(colnum++);
            feedbackRequestedCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.requested", locale));
            feedbackRequestedCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell feedbacknNotesCell = headerRow3.createCell(colnum++);
            feedbacknNotesCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.notes", locale));
            feedbacknNotesCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
            Cell feedbackCommentsCell = headerRow3.createCell(colnum++);
            feedbackCommentsCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.comments", locale));
            feedbackCommentsCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
        }

        if (isFormEnable) {
            Cell formCell = headerRow3.createCell(colnum++);
            formCell.setCellValue(i18n.getLocaleText("com.lantetia.apps.core.common.responded", locale));
            formCell.setCellStyle(headerStyle);
            sheet.addMergedRegion(new CellRangeAddress(2, 3, colnum - 1, colnum - 1));
        }

        // Always 4, whatever the flags, because exactly four rows are created above.
        return rownum;
    }
}
