/*
 * Static helpers for building HSSF spreadsheet exports. They create cell styles for header, body,
 * numeric and date cells, and add styled hyperlinks. They also autosize columns from the width of
 * the first row and build localized user status suffixes. Every style getter creates a new style
 * and font in the given workbook rather than reusing one, so callers fetch a style once and apply
 * it to many cells.
 */
package com.lantetia.apps.service.export;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

public class ExportUtil {

	/**
	 * Takes the header style and right-aligns it, for headers over number columns.
	 */
	public static CellStyle getNumericHeaderCellStyle(HSSFWorkbook workbook) {
		CellStyle style = getHeaderCellStyle(workbook);
		style.setAlignment(HorizontalAlignment.RIGHT);
		return style;
	}

	public static CellStyle getHeaderCellStyle(HSSFWorkbook workbook) {
		return getCellStyle(workbook, true);
	}

	/**
	 * Takes the body style and right-aligns it, for ids and counts.
	 */
	public static CellStyle getNumericCellStyle(HSSFWorkbook workbook) {
		CellStyle style = getCellStyle(workbook);
		style.setAlignment(HorizontalAlignment.RIGHT);
		return style;
	}

	public static CellStyle getCellStyle(HSSFWorkbook workbook) {
		return getCellStyle(workbook, false);
	}

	/**
	 * Shared builder behind the public getters. It always uses Calibri 11 and thin black borders
	 * on all four sides. Header styles get a solid fill, bold white text and vertical centring.
	 * Body styles are top-aligned with wrapped text.
	 */
	private static CellStyle getCellStyle(HSSFWorkbook workbook, boolean isHeader) {
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setFontName("Calibri");
		font.setFontHeightInPoints((short) 11);
		if (isHeader) {
			// Redefining the DARK_BLUE palette slot to RGB 53, 114, 176 changes that colour for
			// the whole workbook. Any other cell using DARK_BLUE will show this shade too.
			HSSFPalette palette = workbook.getCustomPalette();
			palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.DARK_BLUE.getIndex(), (byte) 53, (byte) 114, (byte) 176);
			style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.DARK_BLUE.getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			font.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
			font.setBold(true);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		} else {
			style.setVerticalAlignment(VerticalAlignment.TOP);
		}
		style.setFont(font);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		style.setBorderTop(BorderStyle.THIN);
		style.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		style.setBorderLeft(BorderStyle.THIN);
		style.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		style.setBorderRight(BorderStyle.THIN);
		style.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		if (!isHeader) {
			style.setWrapText(true);
		}
		return style;
	}

	/**
	 * Body style whose data format is the company's day-month-year pattern from DateFormatter.
	 * getFormat returns the index of that format string, adding it to the workbook if it is not
	 * yet there.
	 */
	public static CellStyle getDMYCellStyle(Long companyId, HSSFWorkbook workbook) {
		CellStyle style = getCellStyle(workbook, false);
		CreationHelper createHelper = workbook.getCreationHelper();
		short dateFormat = createHelper.createDataFormat().getFormat(DateFormatter.getDMYFormat(companyId));
		style.setDataFormat(dateFormat);
		return style;
	}

	/**
	 * Same as getDMYCellStyle but with the company's complete date pattern.
	 */
	public static CellStyle getCompleteDateCellStyle(Long companyId, HSSFWorkbook workbook) {
		CellStyle style = getCellStyle(workbook, false);
		CreationHelper createHelper = workbook.getCreationHelper();
		short dateFormat = createHelper.createDataFormat().getFormat(DateFormatter.getCompleteDateFormat(companyId));
		style.setDataFormat(dateFormat);
		return style;
	}

	/**
	 * Attaches a URL hyperlink to the cell and styles it with cellStyle. The link font is then
	 * applied through CellUtil, which gives the cell a style equal to cellStyle except for its
	 * font. Each call creates a new font in the workbook.
	 */
	public static void addHyperlink(String url, Cell cell, CellStyle cellStyle, Workbook workbook) {
		CreationHelper createHelper = workbook.getCreationHelper();
		Hyperlink link = createHelper.createHyperlink(HyperlinkType.URL);
		link.setAddress(url);
		cell.setHyperlink(link);
		cell.setCellStyle(cellStyle);
		CellUtil.setFont(cell, getHyperLinkFont(workbook));
	}

	private static Font getHyperLinkFont(Workbook workbook) {
		Font font = workbook.createFont();
		font.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
		// Underline value 1 is a single underline.
		font.setUnderline((byte) 1);
		return font;
	}

	/**
	 * Row 0 must exist, or getRow returns null and this throws. The loop runs from 0 to the
	 * header's physical cell count inclusive, so with 2 header cells it sizes columns 0, 1 and 2.
	 */
	public static void setColumnAutoSize(Sheet sheet) {
		int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
		for (int i = 0; i <= columnCount; i++) {
			sheet.autoSizeColumn(i);
		}
	}

	/**
	 * Applies the same rule as setColumnAutoSize(Sheet) to every sheet, so every sheet needs a row
	 * 0.
	 */
	public static void setColumnAutoSize(Workbook workbook) {
		int sheetsCnt = workbook.getNumberOfSheets();
		for (int i = 0; i < sheetsCnt; i++) {
			Sheet sheet = workbook.getSheetAt(i);

			int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
			for (int j = 0; j <= columnCount; j++) {
				sheet.autoSizeColumn(j);
			}
		}

	}

	/**
	 * Returns a space-prefixed localized suffix for deleted or inactive users, and an empty string
	 * for any other status, including null. I18n is looked up through BeanCreator because this
	 * method is static.
	 */
	public static String getUserStatusTitle(Integer status, String locale){
		String statusTitle = "";
		I18n i18n = BeanCreator.getBean(I18n.class);
		if (User.DELETED.equals(status)) {
			statusTitle = " " + i18n.getLocaleText("com.lantetia.apps.enclosed.deleted.text", locale);
		} else if (User.INACTIVE.equals(status)) {
			statusTitle = " " + i18n.getLocaleText("com.lantetia.apps.enclosed.inactive.text", locale);
		}
		return statusTitle;
	}
}
