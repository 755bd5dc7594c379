/*
 * Builds the user columns of an Excel export. One method writes a header cell for each selected
 * attribute, and another writes the matching data cells for one user, so both must walk the same
 * attribute list in the same order to keep columns aligned. Each attribute is looked up in the
 * default attribute enum by id and type. Matches get fixed labels and values, and the rest are
 * read from the user's own selected attributes. Leave policy, holiday scheme and work week columns
 * appear only when leave is enabled, and a running column index is passed in and returned.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public interface UserExportService {
    /**
     * Create Excel work book   
     */
    HSSFWorkbook exportUsers(Long companyId, HSSFWorkbook workbook, SearchRequestVo searchRequest, User user);

    /**
     * Create User table columns in Excel work book
     */
    static int createUserAttrHeaders(Sheet sheet, Row headerRow, CellStyle headerStyle, List<SelectedAttributesVo> selectedAttributes, int colnum, Map<String, Object> inputMap) {
        String locale               = (String)  inputMap.get("locale");
        String leaveName            = (String)  inputMap.get(SettingsEnum.SETTING_LEAVE_NAME.getSetting());
        String prefix               = (String)  inputMap.getOrDefault("prefix", "");
        // The input map must hold the locale, the leave name and the leave-enabled flag. The flag
        // is unboxed to a boolean, so if that entry is missing a NullPointerException is thrown;
        // the prefix alone falls back to empty.
        boolean isLeaveEnabled      = (boolean) inputMap.get(SettingsEnum.LEAVE_ENABLED.getSetting());
        I18n i18n                   = BeanCreator.getBean(I18n.class);

        for (SelectedAttributesVo selectedAtt : selectedAttributes) {
            // The lookup returns null for attributes that are not defaults. Those take the last
            // branch and use the attribute's own name as the header.
            UserDefaultAttributeEnum defaultAttr = UserDefaultAttributeEnum.getAttributeByIdAndType(selectedAtt.getId().intValue(), selectedAtt.getType());
            if (defaultAttr != null) {
                // Leave columns are recognised here by comparing the attribute name with their UI
                // labels. The cell side recognises them by enum case instead.
                if (UserDefaultAttributeEnum.LEAVEPOLICY.getUiLabel().equals(selectedAtt.getName()) ||
                    UserDefaultAttributeEnum.WORKWEEKSCHEME.getUiLabel().equals(selectedAtt.getName()) ||
                    UserDefaultAttributeEnum.HOLIDAYSCHEME.getUiLabel().equals(selectedAtt.getName())) {
                    if (isLeaveEnabled) {
                        Cell typeHeadCell = headerRow.createCell(colnum++);
                        // The configured leave name is passed to the locale text as an argument,
                        // so these labels can carry the company's own term for leave.
                        typeHeadCell.setCellValue(prefix + i18n.getLocaleText(defaultAttr.getBackendLabel(), locale, leaveName));
                        typeHeadCell.setCellStyle(headerStyle);
                        // Each header cell is merged across rows 0 and 1, so the header takes two
                        // rows. The index is colnum-1 because colnum has already been advanced.
                        // For example, colnum 3 writes to column 3, becomes 4, and merges column
                        // 3.
                        sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum-1, colnum-1));
                    }
                } else {
                    Cell typeHeadCell = headerRow.createCell(colnum++);
                    typeHeadCell.setCellValue(prefix + i18n.getLocaleText(defaultAttr.getBackendLabel(), locale));
                    typeHeadCell.setCellStyle(headerStyle);
                    sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum-1, colnum-1));
                }
            } else {
                Cell typeHeadCell = headerRow.createCell(colnum++);
                typeHeadCell.setCellValue(prefix + selectedAtt.getName());
                typeHeadCell.setCellStyle(headerStyle);
                sheet.addMergedRegion(new CellRangeAddress(0, 1, colnum-1, colnum-1));
            }
        }
        // Returns the next free column so the caller can append further headers after these.
        return colnum;
    }

    /**
     * Create User table cells in Excel work book
     */
    static int createUserAttrCells(Row row, CellStyle cellStyle, List<SelectedAttributesVo> selectedAttributes, int colnum, boolean isLeaveEnabled, String locale, User user) {
        // Carries the same two keys that createDefaultAttributeCell reads. Leave name and prefix
        // are not needed for data cells.
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put(SettingsEnum.LEAVE_ENABLED.getSetting(), isLeaveEnabled);
        inputMap.put("locale", locale);
        I18n i18n = BeanCreator.getBean(I18n.class);

        for (SelectedAttributesVo selectedAtt : selectedAttributes) {
            UserDefaultAttributeEnum defaultAttr = UserDefaultAttributeEnum.getAttributeByIdAndType(selectedAtt.getId().intValue(), selectedAtt.getType());
            if (defaultAttr != null) {
                colnum = createDefaultAttributeCell(defaultAttr, user, colnum, row, cellStyle, i18n, inputMap);
            }
            else {
                Cell cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                
                String attValue = "";
                // A null attribute list on the user is treated as empty, and the cell then gets an
                // empty string.
                for (SelectedAttributesVo att : Optional.ofNullable(user.getSelectedAttributes()).orElse(Collections.emptyList())) {
                    // Both the id and the isMappedBy flag must match. The first match wins.
                    if (att.getId().equals(selectedAtt.getId()) && att.getIsMappedBy() == selectedAtt.getIsMappedBy()) {
                        attValue = getAttributeValue(att, locale);
                        break;
                    }
                }
                // A cell is written even when nothing matched, so the columns stay in line with
                // the headers.
                cell.setCellValue(attValue);
            }
        }
        return colnum;
    }

    static String getAttributeValue(SelectedAttributesVo att, String locale) {
        // Single and multi user-picker types render their user list. Every other type returns its
        // stored string value.
        if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == att.getType().intValue() || ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == att.getType().intValue()) {
            return getUsersCellValue(att.getUsers(), locale);
        }
        return att.getValue();
    }

    static String getUsersCellValue(List<User> users, String locale) {
        // A null list gives an empty string, and null users are skipped. Each user becomes display
        // name, a space, and a status title, and users are joined by ", ". For example, two users
        // give "A title, B title".
        return Optional.ofNullable(users).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(u -> {
            StringBuilder  str = new StringBuilder();
            str.append(u.getDisplayName()).append(" ");
            str.append(ExportUtil.getUserStatusTitle(u.getStatus(), locale));
            return str.toString();
        }).collect(Collectors.joining(", "));
    }

    static int createDefaultAttributeCell(UserDefaultAttributeEnum defaultAttr, User user, int colnum, Row row, CellStyle cellStyle, I18n i18n, Map<String, Object> inputMap) {
        String locale = (String) inputMap.get("locale");
        // This is unboxed the same way, so callers must put the leave-enabled flag in the map.
        boolean isLeaveEnabled = (boolean)inputMap.get(SettingsEnum.LEAVE_ENABLED.getSetting());

        // Each case writes at most one cell and advances colnum by one. Enum values with no case
        // fall to default, write nothing and return colnum unchanged.
        switch (defaultAttr) {
            case USER:
                Cell cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(user.getDisplayName());
                break;
            
            case ROLE:
                cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(Optional.ofNullable(user.getRole()).map(Role::getLabel).orElse(""));
                break;
            
            case MANAGER:
                cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                // Stays empty when there is no manager. Otherwise the manager's status title is
                // appended directly after the display name.
                String usetStatusTitle = "";
                if (user.getManager() != null) {
                    usetStatusTitle = ExportUtil.getUserStatusTitle(user.getManager().getStatus(), locale);
                }
                cell.setCellValue(Optional.ofNullable(user.getManager()).map(User::getDisplayName).orElse("")+usetStatusTitle);
                break;
            
            case DESIGNATION:
                cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(Optional.ofNullable(user.getDesignation()).map(Designation::getName).orElse(""));
                break;
            
            case TEAMS:
                cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                // Null teams give an empty cell. Each team is formatted by getTeamName, and the
                // results are joined by ", ".
                cell.setCellValue(Optional.ofNullable(user.getTeams()).orElse(Collections.emptySet()).stream()
                                .map(t -> getTeamName(t, locale, i18n))
                                .collect(Collectors.joining(", ")));
                break;
            
            case LEAVEPOLICY:
                // When leave is disabled no cell is created and colnum does not move. This matches
                // the header side, which leaves out the same columns.
                if (isLeaveEnabled) {
                    cell = row.createCell(colnum++);
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(user.getPolicyName());
                }
                break;
            
            case HOLIDAYSCHEME:
                if (isLeaveEnabled) {
                    cell = row.createCell(colnum++);
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(user.getHolidaySchemeName());
                }
                break;
            
            case WORKWEEKSCHEME:
                if (isLeaveEnabled) {
                    cell = row.createCell(colnum++);
                    cell.setCellStyle(cellStyle);
                    cell.setCellValue(user.getWorkWeekName());
                }
                break;
                
            case DIRECT_REPORTS:
                cell = row.createCell(colnum++);
                cell.setCellStyle(cellStyle);
                cell.setCellValue(getUsersCellValue(user.getDirectReports(), locale));
                break;
                
            default:
                break;
        }
        return colnum;
    }

    /**
     * Team name with its label in brackets and an inactive marker for inactive teams
     */
    static String getTeamName(Team t, String locale, I18n i18n) {
        StringBuilder teamName = new StringBuilder(t.getName());
        // The label is appended in brackets only when it exists and its name is not blank, as in
        // "Sales (EU)".
        if (t.getLabel() != null && StringUtils.isNotBlank(t.getLabel().getName())) {
            teamName.append(" (").append(t.getLabel().getName()).append(")");
        }
        // Only an explicit FALSE adds the localized inactive text. A null active flag is treated
        // as active.
        if (Boolean.FALSE.equals(t.getIsActive())) {
            teamName.append(" ").append(i18n.getLocaleText("com.lantetia.apps.enclosed.inactive.text", locale));
        }
        return teamName.toString();
    }
}
