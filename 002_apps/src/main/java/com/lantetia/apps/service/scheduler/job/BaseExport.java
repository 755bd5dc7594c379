/*
 * Builds an .xls workbook with Apache POI from a distribution's form responses, stores it through
 * the file store and publishes an export event that carries the download link. The export methods
 * pick one of two layouts. The 360 layout groups all responders under the reviewed team member.
 * The standard layout writes, for each distribution user and each of the about, manager and HR
 * sections, a score row, an answer row and a comment row. Both layouts start with createHeader,
 * which writes five header rows with one column per form field and fills the shared
 * createResponseDataMap with the sorted field list and the template flags that later row builders
 * read, so it must run before any response rows. For isPrTemplate forms the objectives question is
 * taken off the main sheet and written on a second sheet with one column per objective, and
 * failures anywhere are logged rather than thrown.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.DistUserResponseTypeEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.form.ExportDistributionEvent;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.dao.response.ResponseDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.export.ExportUtil;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.atlassian.adf.Document;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;

public class BaseExport {

    /**
     * Settings key that holds a field's or section's weight; readers fall back to "5" when a
     * scored field has no weight set.
     */
    private static final String WEIGHTAGE = "weightage";
    private static final String WEIGHTAGE_I18N_KEY = "com.lantetia.apps.service.distribution.weightage";
    /**
     * Settings key read as a boolean to decide whether a field or section is scored, and shown as
     * text in the scoring header row.
     */
    private static final String SCORE = "score";
    private static final String COMMENT_TEXT = "com.lantetia.apps.service.distribution.comment.text";
    private static final String SCORE_TEXT = "com.lantetia.apps.form.section.score.title";
    private final I18n i18n;
    /**
     * Source of responses, stored answers, response shares and section group scores for every row
     * builder.
     */
    private final ResponseDao<Response> dao;
    private final FormDao<Form> formDao;
    private final EventPublisherService eventPublisher;
    private final FileStoreService fileStore;
    private final RouteHelper routeHelper;
    AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
    /**
     * Looked up through BeanCreator rather than passed to a constructor; getFieldsList uses it to
     * load the distribution's fields.
     */
    FormService formService = BeanCreator.getBean(FormService.class);
    private final DistributionService distributionService;
    /**
     * Set only by the eight-argument constructor. The single-user 360 export and the objectives
     * sheet both call it, so an instance built with the seven-argument constructor has a null
     * service on those paths.
     */
    private DistributionUserService distributionUserService;
    /**
     * Supplies the key results listed for each objective in the objectives sheet header.
     */
    private KeyResultService krService;
    private static final Logger logger = LoggerFactory.getLogger(BaseExport.class);
    /**
     * Keys of createResponseDataMap, the map that carries styles, the sorted field list, template
     * flags, the manager flag and the current user between the row-building methods.
     */
    private static final String FIELDS_LIST = "fieldsList";
    private static final String HEADER_STYLE = "headerStyle";
    private static final String STYLE = "style";
    private static final String IS_PR_TEMPLATE = "isPrTemplate";
    private static final String IS_ONE_ON_ONE_WORKFLOW = "isOneOnOneWorkflow";
    private static final String CURRENT_USER = "currentUser";
    private static final String SECTION_START = "SectionStart";
    private static final String CHOICES = "choices";
    private static final String IS_CONFID_TEMPLATE = "isConfidTemplate";
    /**
     * Translated labels for the reviewed team member and the reviewer, written in the first column
     * of score rows.
     */
    private static final String TEAM_MEMBER_KEY = "com.lantetia.apps.form.section.about.only.title";
    private static final String REVIEWER_KEY = "com.lantetia.apps.form.section.manager.only.title";
    private static final String IS_USER_MANAGER = "isUserManager";
    /**
     * Map key for the title of the section that precedes the objectives field; the objectives
     * sheet prints it in its header row.
     */
    private static final String IMPORT_OBJ_SECTION_NAME = "importObjSection";

    /**
     * KeyResultService is fetched from BeanCreator here, not taken from the caller.
     */
    public BaseExport(I18n i18n, ResponseDao<Response> dao, FormDao<Form> formDao,
                      EventPublisherService eventPublisher, FileStoreService fileStore,
                      RouteHelper routeHelper, DistributionService distributionService) {
        this.i18n = i18n;
        this.dao = dao;
        this.formDao = formDao;
        this.eventPublisher = eventPublisher;
        this.fileStore = fileStore;
        this.routeHelper = routeHelper;
        this.distributionService = distributionService;
        krService = BeanCreator.getBean(KeyResultService.class);
    }

    public BaseExport(I18n i18n, ResponseDao<Response> responseDao, FormDao<Form> formDao,
                      EventPublisherService eventPublisher, FileStoreService fileStore,
                      RouteHelper routeHelper, DistributionService distributionService,
                      DistributionUserService distributionUserService) {
        this(i18n, responseDao, formDao, eventPublisher, fileStore, routeHelper, distributionService);
        this.distributionUserService = distributionUserService;
    }

    /**
     * Exports all users of the distribution. A workflow whose name matches the 360 review key,
     * ignoring case, is first grouped into wrappers per reviewed user. Any exception, including
     * one from a missing form or workflow, is logged and swallowed, so callers get neither a
     * result nor an error; success is visible only through the published event.
     */
    public void export(Long companyId, Distribution distribution,
                       User loggedInUser, String path) {
        try {
            // A null form or workflow throws here and ends in the catch below, so nothing is
            // exported.
            boolean is360Template = WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey().equalsIgnoreCase(distribution.getForm().getWorkflow().getName());
            if (is360Template) {
                List<DistributionUserWrapperVo> wrappers = DistributionService.build360Wrappers(distribution);
                create360AnswerSheet(companyId, wrappers, distribution, loggedInUser, path);
            } else {
                createAnswerSheet(companyId, distribution.getDistributionUsers(), distribution, loggedInUser, path);
            }
        } catch (Exception e) {
            logger.error("Exception while export the distribution", e);
        }
    }

    /**
     * Exports one distribution user. In the 360 case it replaces dist's user list with the
     * distribution users that distributionUserService returns for this distribution and the
     * reviewed user's id, then builds wrappers from that list; this changes the passed
     * Distribution and needs distributionUserService. Otherwise the single user is put in a
     * one-element list for the standard layout.
     */
    public void export(Long companyId, DistributionUser distUser, User loggedInUser,
                       Distribution dist, String path) {
        try {
            boolean is360Template = WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey().equalsIgnoreCase(dist.getForm().getWorkflow().getName());
            if (is360Template) {
                DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
                distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
                List<DistributionUser> distUsers = distributionUserService.findByUserAndIdDistUsers(companyId, dist.getId(), distUser.getUser().getId(), distributionUserConverterConfig);
                dist.setDistributionUsers(distUsers);
                List<DistributionUserWrapperVo> wrappers = DistributionService.build360Wrappers(dist);
                create360AnswerSheet(companyId, wrappers, dist, loggedInUser, path);
            } else {
                List<DistributionUser> dUsers = new ArrayList<>();
                dUsers.add(distUser);
                createAnswerSheet(companyId, dUsers, dist, loggedInUser, path);
            }
        } catch (Exception e) {
            logger.error("Exception while export the distribution user", e);
        }
    }

    /**
     * Builds the 360 workbook. isUserManager is computed once here and read for every wrapper by
     * create360SectionResponseRows when it sets reviewer anonymity.
     */
    private void create360AnswerSheet(Long companyId, List<DistributionUserWrapperVo> wrappers,
                                      Distribution distribution, User loggedInUser,
                                      String path) {
        boolean isUserManager = distributionService.isUserManagerInDistribution(companyId, distribution.getId(), loggedInUser.getId());
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.service.distribution.questions"));
            // The map's headerStyle is the white bold style used for row labels and name cells;
            // the grey style for the header rows is created inside each header row builder.
            CellStyle headerStyle = getCellStyle(false, workbook);
            CellStyle style = ExportUtil.getCellStyle(workbook);
            Map<String, Object> createResponseDataMap = new HashMap<>();
            // createHeader runs before the other map entries are added because it stores the
            // template flags and FIELDS_LIST that the response rows read.
            int rowCount = createHeader(sheet, workbook, distribution, createResponseDataMap, true);
            createResponseDataMap.put(HEADER_STYLE, headerStyle);
            createResponseDataMap.put(STYLE, style);
            createResponseDataMap.put(IS_ONE_ON_ONE_WORKFLOW, false);
            createResponseDataMap.put(CURRENT_USER, loggedInUser);
            createResponseDataMap.put(IS_USER_MANAGER, isUserManager);
            rowCount = create360DistUserResponseRows(companyId, wrappers, sheet, rowCount, createResponseDataMap, distribution);
            // Adds an empty trailing row after the last block.
            rowCount++;
            sheet.createRow(rowCount);

            setSheetProperties(sheet, false, true);

            // The workbook is written out inside the try-with-resources block, so it happens
            // before the workbook is closed.
            createFileAndPublishEvent(companyId, workbook, distribution, loggedInUser, path);
        } catch (Exception e) {
            logger.error("Exception while creating excel file in create360AnswerSheet", e);
        }
    }

    /**
     * Both variants use bold 12-point black text, thin black borders on all four sides, vertical
     * centring and wrapped text; they differ only in fill, grey RGB 192,192,192 for headers and
     * white otherwise. HSSF keeps one palette per workbook, so setColorAtIndex redefines that
     * predefined index for the whole workbook. Each call creates a new style and a new font.
     */
    private static CellStyle getCellStyle(boolean isHeader, HSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        HSSFPalette palette = workbook.getCustomPalette();
        if (isHeader) {
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(),
                    (byte) 192, (byte) 192, (byte) 192);
            style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        } else {
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.WHITE.getIndex(),
                    (byte) 255, (byte) 255, (byte) 255);
            style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        }
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        font.setFontHeightInPoints((short) 12);
        font.setBold(true);
        style.setFont(font);
        //align contents to center of the box (vertical)
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        //border
        style.setBorderBottom(BorderStyle.THIN);
        style.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderTop(BorderStyle.THIN);
        style.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderLeft(BorderStyle.THIN);
        style.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setBorderRight(BorderStyle.THIN);
        style.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        style.setWrapText(true);

        return style;
    }


    /**
     * Writes header row 0. It puts the combined form and distribution title in column 0, blank
     * styled cells in the other leading columns, a serial-number label, then the numbers 1 to n,
     * one per field. With three fields in the standard layout the label lands in column 2 and 1,
     * 2, 3 in columns 3 to 5; the 360 layout shifts all of it one column right to make room for
     * the responder-type column.
     */
    public void createSectionRow(List<Field> fields, Row row,
                                 HSSFWorkbook workbook, Distribution distribution, boolean is360Template) {

        CellStyle headerStyle = getCellStyle(true, workbook);

        // columnCount holds the index of the last written cell and is incremented before each new
        // cell, so starting at -1 makes the first cell column 0.
        int columnCount = -1;

        // form and distribution title
        columnCount++;
        Cell cell = row.createCell(columnCount);
        setTitleCellValue(cell, distribution);
        cell.setCellStyle(headerStyle);
        CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        // blank cell next to the title
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        if (is360Template) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
        }
        columnCount++;
        cell = row.createCell(columnCount);
        // sl no
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.srno"));
        cell.setCellStyle(headerStyle);
        for (int i = 1; i <= fields.size(); i++) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellValue(i);
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * Two lines separated by a newline, each a translated label followed by the form name or the
     * distribution title; the wrap-text style lets both lines show in the merged title block.
     */
    private void setTitleCellValue(Cell cell, Distribution distribution) {
        cell.setCellValue(
                i18n.getText("com.lantetia.apps.service.distribution.form.name") + " : "
                        + distribution.getForm().getName() + "\n"
                        + i18n.getText("com.lantetia.apps.service.distribution.distribution.name")
                        + " : " + distribution.getTitle());
    }

    /**
     * Header row 1: after the leading blanks and a label, each field column shows the field's raw
     * type name. The only exception is the literal type fieldObjectives, which shows the
     * translated objective label.
     */
    public void createTypeRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {

        CellStyle headerStyle = getCellStyle(true, workbook);

        // create the leading blank cells
        int columnCount = createBlankCells(row, headerStyle, is360Template);


        // question type label
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.question.type"));
        cell.setCellStyle(headerStyle);

        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            // fieldObjectives is compared as a literal type name here, not through FieldTypeEnum.
            if (field.getType().equals("fieldObjectives")) {
                cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.objective"));
            } else {
                cell.setCellValue(field.getType());
            }
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * Writes the styled blank cells that pad the leading columns of a row and returns the index of
     * the last one: 1 for the standard layout (columns 0 and 1) or 2 for the 360 layout (columns 0
     * to 2). Callers increment it before writing their row label, so labels sit in column 2 or 3
     * and field values start one column later, matching the header rows.
     */
    private int createBlankCells(Row row, CellStyle headerStyle, boolean is360Template) {
        int columnCount = -1;
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        if (is360Template) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
        }
        return columnCount;
    }

    /**
     * Header row 2: for each field it reads the "en" object of the field's JSON settings. The cell
     * shows the score setting as text when that setting reads as true, and the translated false
     * label when the setting is absent or false or when there is no en object.
     */
    public void createScoringRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {

        CellStyle headerStyle = getCellStyle(true, workbook);
        // create the leading blank cells
        int columnCount = createBlankCells(row, headerStyle, is360Template);
        // scoring label
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.scoring"));
        cell.setCellStyle(headerStyle);
        ObjectMapper mapper = new ObjectMapper();
        for (Field field : fields) {
            try {
                JsonNode settingsJson = mapper.readTree(field.getSettings());
                JsonNode settingsData = settingsJson.get("en");
                columnCount++;
                cell = row.createCell(columnCount);
                if (settingsData != null) {
                    // Jackson's asBoolean is true for a JSON true, a non-zero number or the text
                    // "true", so the cell shows that value's text, for example "true".
                    if (settingsData.has(SCORE) && settingsData.get(SCORE).asBoolean()) {
                        cell.setCellValue(settingsData.get(SCORE).asText());
                    } else {
                        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.false"));
                    }
                } else {
                    cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.false"));
                }
                cell.setCellStyle(headerStyle);
            } catch (IOException e) {
                logger.error("Exception while creating excel in the createScoringRowfile()", e);
            }
        }
    }

    /**
     * Header row 3: a scored field shows its weightage setting, or "5" when scoring is on but no
     * weight is set. Unscored fields, fields without an en object and fields whose settings fail
     * to parse get an empty cell. The column counter moves after the try block, so every field
     * still gets its cell.
     */
    public void createWeightageRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {

        CellStyle headerStyle = getCellStyle(true, workbook);

        // create the leading blank cells
        int columnCount = createBlankCells(row, headerStyle, is360Template);

        // weightage label
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(WEIGHTAGE_I18N_KEY));
        cell.setCellStyle(headerStyle);

        for (Field field : fields) {
            String weightage = StringUtils.EMPTY;
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode settingsJson = mapper.readTree(field.getSettings());
                JsonNode settingsData = settingsJson.get("en");
                if (settingsData != null && settingsData.has(SCORE) && settingsData.get(SCORE).asBoolean()) {
                    weightage = settingsData.has(WEIGHTAGE) ? settingsData.get(WEIGHTAGE).asText() : "5";
                }
            } catch (Exception e) {
                // ignore exception.
            }
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellValue(weightage);
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * Header row 4: each field's question text as built by formatQuestion, after which ExportUtil
     * auto-sizes the sheet's columns. Settings that cannot be parsed raise an IOException to the
     * caller.
     */
    public void createQuestionRow(List<Field> fields, Row row,
                                  HSSFWorkbook workbook, Sheet sheet, boolean is360Template) throws IOException {

        CellStyle headerStyle = getCellStyle(true, workbook);

        // create the leading blank cells
        int columnCount = createBlankCells(row, headerStyle, is360Template);

        // question label
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.question"));
        cell.setCellStyle(headerStyle);

        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            String question = formatQuestion(field);
            cell.setCellValue(question);
            cell.setCellStyle(headerStyle);
        }
        ExportUtil.setColumnAutoSize(sheet);
    }

    /**
     * Turns a stored answer value into display text. The type checks are independent and run in
     * order: Yes/No codes become translated words, dates are reformatted, paragraph JSON becomes
     * plain text, and choice-type answers have their ids replaced by choice names. A null answer
     * starts as an empty string. isScoring is passed on so the same choice mapping can return ids
     * instead of names.
     */
    private String formatAnswer(ResponseAnswer ans, Field field, boolean isScoring) throws IOException {
        String answer = ans != null ? ans.getValue() : StringUtils.EMPTY;
        if (FieldTypeEnum.YES_NO.getType().equals(field.getType())) {
            answer = formatYesNoTypeAnswer(answer);
        }
        ObjectMapper mapper = new ObjectMapper();
        if (FieldTypeEnum.DATE.getType().equals(field.getType())) {
            JsonNode json = mapper.readTree(field.getSettings());
            answer = formatDateTypeAnswer(json, answer);
        }
        if (FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(field.getType())) {
            answer = formatParagraphTypeAnswer(mapper, answer);
        }
        // Removes each "null," fragment from a checkbox value before its choice ids are mapped.
        if (FieldTypeEnum.CHECKBOX.getType().equals(field.getType()) && answer != null && answer.contains("null,")) {
            answer = answer.replace("null,", "");
        }
        // map the selected choice ids to their names
        if (FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType())
                || FieldTypeEnum.CHECKBOX.getType().equals(field.getType())
                || FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())
                || FieldTypeEnum.DROPDOWN.getType().equals(field.getType())) {
            answer = formatMultiValueAnswer(field, answer, mapper, isScoring);
        }
        return answer;
    }

    /**
     * Maps selected choice ids to names using the field's en.choices array, comparing them as
     * integers; NumberUtils.toInt gives 0 for text that is not a number. cnt starts at the number
     * of split items and drops by one on each match, and a comma follows a name while cnt is still
     * above zero. For example, ids 2 and 5 match names "Two" and "Five": matching 2 leaves cnt 1
     * and appends "Two,", matching 5 leaves cnt 0 and appends "Five", giving "Two,Five". With
     * isScoring the builder is replaced by the matched id, so the result is the last matched id.
     * An empty split or null settings return the answer unchanged.
     */
    private String formatMultiValueAnswer(Field field, String answer, ObjectMapper mapper,
                                          boolean isScoring) throws IOException {
        List<String> ansList = StringSplitter.splitToList(answer);
        JsonNode json = mapper.readTree(field.getSettings());
        int cnt = ansList.size();
        if (json != null && cnt > 0) {
            JsonNode choices = json.get("en").get(CHOICES);
            StringBuilder mappedAns = new StringBuilder();
            for (String item : ansList.stream().filter(it -> !it.isEmpty()).collect(Collectors.toList())) {
                for (JsonNode jsonNode : choices) {
                    int itemId = NumberUtils.toInt(item);
                    String id = jsonNode.get("id").asText();
                    if (itemId == NumberUtils.toInt(id)) {
                        cnt--;
                        readFromJson(mappedAns, jsonNode, cnt);
                        if (isScoring) {
                            mappedAns = new StringBuilder(Integer.toString(itemId));
                        }
                    }
                }
            }
            return mappedAns.toString();
        }
        return answer;
    }

    /**
     * Appends a choice name and, while more selections remain to be matched, a separating comma.
     */
    private void readFromJson(StringBuilder mappedAns, JsonNode jsonNode, int cnt) {
        mappedAns.append(jsonNode.get("name").asText());
        if (cnt > 0) {
            mappedAns.append(",");
        }
    }

    /**
     * Parses the stored value as yyyy-MM-dd and prints it again with the field's own en.dateFormat
     * pattern. A value that does not parse, including an empty one, is returned as stored.
     */
    private String formatDateTypeAnswer(JsonNode json, String answer) {
        if (json != null) {
            String dateFormat = json.get("en").get("dateFormat").asText();
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(answer);
                answer = new SimpleDateFormat(dateFormat).format(date);
            } catch (ParseException e) {
                // ignore
            }
        }
        return answer;
    }

    /**
     * Only "1" maps to the translated yes; "0", an empty value, null and any other value all map
     * to the translated no.
     */
    private String formatYesNoTypeAnswer(String answer) {
        if ("1".equalsIgnoreCase(answer)) {
            answer = i18n.getText("com.lantetia.apps.service.distribution.yes");
        } else if ("0".equalsIgnoreCase(answer)) {
            answer = i18n.getText("com.lantetia.apps.service.distribution.no");
        } else {
            answer = i18n.getText("com.lantetia.apps.service.distribution.no");
        }
        return answer;
    }

    /**
     * Paragraph answers may be stored as ADF Document JSON. When the JSON deserialises, only its
     * text is kept; otherwise the raw string is returned.
     */
    private String formatParagraphTypeAnswer(ObjectMapper mapper, String answer) {
        if (answer != null && !answer.equals("")) {
            try {
                Document document = mapper.readValue(answer, Document.class);
                answer = document.text();
            } catch (IOException e) {
                // ignore exception. answer is string value
            }
        }
        return answer;
    }

    /**
     * Produces the score cell for one field. For section-start fields in scoring mode the stored
     * value is replaced by the section's group score from the DAO. Multiple-choice, star-rating
     * and dropdown answers become the selected choice id, and any other scorable type keeps its
     * raw stored value. Checkbox fields are not mapped here, unlike in formatAnswer.
     */
    private String formatScore(Long companyId, ResponseAnswer ans, Response response, Field field,
                               boolean isScoring, Integer userType) throws IOException {
        String answer = ans != null ? ans.getValue() : StringUtils.EMPTY;
        ObjectMapper mapper = new ObjectMapper();
        if (isScoring && SECTION_START.equals(field.getType())) {
            answer = formatSectionStartScore(companyId, answer, field, mapper, userType, response);
        }
        // map the selected choice ids
        if (FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType())
                || FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())
                || FieldTypeEnum.DROPDOWN.getType().equals(field.getType())) {
            answer = formatMultiValueAnswer(field, answer, mapper, isScoring);
        }
        return answer;
    }

    /**
     * Reads en.groupId from the settings and asks the DAO for that group's score within this
     * response, printed with Double.toString, so 4 appears as 4.0. The section passed is the
     * field's own unless userType is ABOUT_ONLY or MANAGER_ONLY, which force 2 and 3 respectively.
     */
    private String formatSectionStartScore(Long companyId, String answer, Field field, ObjectMapper mapper,
                                           Integer userType, Response response) throws IOException {
        JsonNode json = mapper.readTree(field.getSettings());
        if (json != null) {
            int groupId = json.get("en").get("groupId").asInt();
            int sectionId = field.getSection();
            if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
                sectionId = 2;
            } else if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
                sectionId = 3;
            }
            double score = dao.getGroupScore(companyId, groupId, sectionId, response.getId());
            answer = Double.toString(score);
        }
        return answer;
    }

    /**
     * Builds the header text of a question: the en label, or the en text when there is no label.
     * Then it adds one line per choice for choice-type fields, a Yes/No line for YesNo fields and
     * a range line for OpinionScale fields. For the objectives field type with a linked objective,
     * the objective's title is appended last.
     */
    private static String formatQuestion(Field field) throws IOException {

        StringBuilder questionName = new StringBuilder();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode json = mapper.readTree(field.getSettings());
        if (json != null) {
            if (json.get("en").has("label")) {
                questionName.append(json.get("en").get("label").asText());
            } else if (json.get("en").has("text")) {
                questionName.append(json.get("en").get("text").asText());
            }
            formatMultiValueQuestion(field, json, questionName);
            if (field.getType().equals("YesNo")) {
                questionName.append("\n").append("Yes/No");
            }
            if (field.getType().equals("OpinionScale")) {
                questionName.append("\n");
                questionName.append(formatOpinionScaleQuestion(json));
            }
        }
        if (FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType()) && field.getObjective() != null) {
            questionName.append(field.getObjective().getTitle());
        }
        return questionName.toString();
    }

    /**
     * Joins the choice names with hyphens and adds a range whose upper bound is the size of
     * en.list plus one; choices A and B with a four-entry list give "A-B (0-5)". The declared
     * return type is Object, but the value is a String.
     */
    private static Object formatOpinionScaleQuestion(JsonNode json) {
        JsonNode choices = json.get("en").get(CHOICES);
        JsonNode list = json.get("en").get("list");
        int cnt = list.size() + 1;
        StringBuilder name = new StringBuilder();
        for (JsonNode jsonNode : choices) {
            if (name.toString().equals("")) {
                name.append(jsonNode.get("name").asText());
            } else {
                name.append("-").append(jsonNode.get("name").asText());
            }
        }
        name.append(" (0-").append(String.valueOf(cnt)).append(")");
        return name.toString();
    }

    /**
     * For choice-type fields, appends a newline and then each choice name followed by its own
     * newline, so the header cell lists one choice per line.
     */
    private static void formatMultiValueQuestion(Field field, JsonNode json, StringBuilder questionName) {
        if (FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType())
                || FieldTypeEnum.CHECKBOX.getType().equals(field.getType())
                || FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())
                || FieldTypeEnum.DROPDOWN.getType().equals(field.getType())) {
            questionName.append("\n");
            JsonNode choices = json.get("en").get(CHOICES);
            for (JsonNode jsonNode : choices) {
                String name = jsonNode.get("name").asText();
                questionName.append(name).append("\n");
            }
        }
    }

    /**
     * A user's answers, scores and comments are exported only when their status is one of the ten
     * listed submitted, shared, signed-off, complete or awaiting-sign-off statuses; any other
     * status keeps those cells empty.
     */
    boolean isExportAllowed(DistributionUser user) {
        int status = user.getStatus();
        if (status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SHARED.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus()
                && status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus()) {
            return false;
        }
        return true;
    }

    /**
     * Writes the answer row for one user and one userType: leading blanks, the answer label, then
     * one formatted answer per field in FIELDS_LIST order. The response is fetched once per row.
     * Answers are filled only if the logged-in user is among the response's share recipients, is a
     * super admin or created the distribution; otherwise each answer cell is blank. The creator
     * check reads distUser.getDistribution(), which createDistUserResponseRows sets on the
     * standard path.
     */
    public void createAnswerRow(Long companyId, DistributionUser distUser,
                                Row row, Integer userType, boolean isHrAndMgrVisible,
                                Map<String, Object> createResponseDataMap, boolean is360Template) {

        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
        List<Field> fields = (List<Field>) createResponseDataMap.get(FIELDS_LIST);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        User loggedInUser = (User) createResponseDataMap.get(CURRENT_USER);
        // answer cell
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.answer.text"));
        cell.setCellStyle(headerStyle);
        Response response = dao.getResponse(companyId, distUser.getId(), null, null, null, new ResponseConverterConfig());

        ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        // Shares are looked up only for a stored response with a positive id; otherwise the empty
        // list leaves isShared to the super-admin and creator checks.
        List<ResponseShare> responseShares = response != null && response.getId() > 0 ? dao.getResponseShares(
                companyId, response.getId(), responseShareConverterConfig)
                : new ArrayList<>();

        Optional<ResponseShare> involvedUser = responseShares.stream()
                .filter(x -> x.getUser().getId().equals(loggedInUser.getId())).findFirst();
        // The creator is compared with the logged-in user's account id, while the share check
        // compares user ids.
        boolean isShared = involvedUser.isPresent() || loggedInUser.isSuperAdmin()
                || distUser.getDistribution().getCreatedBy().equals(loggedInUser.getAccountId());

        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            String userAns = getUserAns(companyId, response, distUser, isShared, userType, field, isHrAndMgrVisible);
            cell.setCellValue(userAns);
        }
    }

    /**
     * Needs a response, an exportable status and sharing; then userType decides whose answer is
     * read. A userType other than about, manager or HR returns an empty string.
     */
    private String getUserAns(Long companyId, Response response, DistributionUser distUser, boolean isShared, Integer userType,
                              Field field, boolean isHrAndMgrVisible) {
        String userAns = StringUtils.EMPTY;
        if (response != null && isExportAllowed(distUser) && isShared) {
            if (userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
                userAns = getAboutAns(companyId, distUser, field, response);
            } else if (userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                userAns = getManagerAns(companyId, distUser, field, response, isHrAndMgrVisible);
            } else if (userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId())) {
                userAns = getHrAns(companyId, distUser, field, response);
            }
        }
        return userAns;
    }

    /**
     * Looks up the answer written by the reviewed user, using the objective-aware lookup when the
     * field is tied to an objective. The answer is shown only for fields in the about-only or
     * about-and-manager sections; a formatting failure is logged and leaves the cell empty.
     */
    private String getAboutAns(Long companyId, DistributionUser distUser, Field field, Response response) {
        String userAns = StringUtils.EMPTY;
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection()))) {
            try {
                userAns = formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getAboutAns()", e);
            }
        }
        return userAns;
    }

    /**
     * Reads the HR user's answers and returns empty when no HR user is assigned; only HR-only
     * section fields are shown.
     */
    private String getHrAns(Long companyId, DistributionUser distUser, Field field, Response response) {
        String userAns = StringUtils.EMPTY;
        if (distUser.getHrUser() == null) {
            return userAns;
        }
        Long key = distUser.getHrUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())) {
            try {
                userAns = formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getHrAns()", e);
            }
        }
        return userAns;
    }

    /**
     * Reads the reviewer's answer. Fields in the HR-and-manager section count only when
     * isHrAndMgrVisible is true, which callers derive from the user's section visibility for the
     * current user.
     */
    private String getManagerAns(Long companyId, DistributionUser distUser, Field field,
                                 Response response, boolean isHrAndMgrVisible) {
        String userAns = StringUtils.EMPTY;
        Long key = distUser.getReviewer().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
                || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible))) {
            try {
                userAns = formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getManagerAns()", e);
            }
        }
        return userAns;
    }

    /**
     * Writes the first row of a user's section block. Column 0 names the role, column 1 names the
     * person with their status suffix and column 2 holds the score label, followed by one score
     * per field. Columns 0 and 1 are merged from this row down two more rows, so they cover the
     * answer and comment rows that follow.
     */
    public void createScoreRow(Long companyId, DistributionUser distUser,
                               Row row, Integer userType, Sheet sheet, boolean isHrAndMgrVisible,
                               Map<String, Object> createResponseDataMap) throws IOException {
        int columnCount = -1;
        String userFullName = null;
        String cellName = null;
        List<Field> fields = (List<Field>) createResponseDataMap.get(FIELDS_LIST);
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        boolean isConfidTemplate = (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE);
        if (userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
            userFullName = distUser.getUser().getDisplayName() + ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
            cellName = i18n.getText(TEAM_MEMBER_KEY);
        } else if (userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
            userFullName = distUser.getReviewer().getDisplayName() + ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null);
            cellName = i18n.getText(REVIEWER_KEY);
            // In the confidential template the manager block's column 0 names the reviewed team
            // member, and column 1 prefixes the reviewer label to the reviewer's name.
            if (isConfidTemplate) {
                cellName = i18n.getText(TEAM_MEMBER_KEY) + " - " + distUser.getUser().getDisplayName()
                        + ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
                userFullName = i18n.getText(REVIEWER_KEY) + " - " + userFullName;
            }
        } else if (userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && distUser.getHrUser() != null) {
            userFullName = distUser.getHrUser().getDisplayName() + ExportUtil.getUserStatusTitle(distUser.getHrUser().getStatus(), null);
            cellName = i18n.getText("com.lantetia.apps.form.section.title.hr");
        }
        // rowFrom is this row's own index because the caller has just created it as the last row;
        // if it is row 7, columns 0 and 1 are merged over rows 7 to 9.
        int rowFrom = sheet.getLastRowNum();
        int rowTo = rowFrom + 2;

        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(cellName);
        cell.setCellStyle(headerStyle);
        sheet.addMergedRegion(new CellRangeAddress(rowFrom, rowTo, 0, 0));

        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue(userFullName);
        cell.setCellStyle(headerStyle);

        columnCount++;
        cell = row.createCell(columnCount);
        sheet.addMergedRegion(new CellRangeAddress(rowFrom, rowTo, 1, 1));
        cell.setCellValue(i18n.getText(SCORE_TEXT));
        cell.setCellStyle(headerStyle);
        Response response = dao.getResponse(companyId, distUser.getId(), null, null, null, new ResponseConverterConfig());

        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            String userAns = getScores(companyId, distUser, userType, isHrAndMgrVisible, response, field);
            cell.setCellValue(userAns);
        }
    }

    /**
     * Writes the score part of a 360 responder row. columnCount is the index of the responder-type
     * cell (2), so the score label lands in column 3 and field scores start in column 4, matching
     * the 360 header. The HR-and-manager visibility flag is always false here.
     */
    public void create360ScoreRow(Long companyId, DistributionUser distUser,
                                  Row row, Integer userType,
                                  Map<String, Object> createResponseDataMap, int columnCount) throws IOException {
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        List<Field> fields = (List<Field>) createResponseDataMap.get(FIELDS_LIST);

        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(SCORE_TEXT));
        cell.setCellStyle(headerStyle);
        Response response = dao.getResponse(companyId, distUser.getId(), null, null, null, new ResponseConverterConfig());

        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            String userAns = getScores(companyId, distUser, userType, false, response, field);
            cell.setCellValue(userAns);
        }


    }


    /**
     * Scores come back only for a stored response, an exportable status and a field that is
     * scorable or starts a section; userType then selects whose answer is scored. Anything else
     * yields an empty string.
     */
    private String getScores(Long companyId, DistributionUser distUser, Integer userType,
                             boolean isHrAndMgrVisible, Response response, Field field) throws IOException {
        if (response != null && isExportAllowed(distUser)) {
            if (field.isScorable() || SECTION_START.equals(field.getType())) {
                if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
                    return getAboutScore(companyId, distUser, userType, response, field);
                } else if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
                    return getManagerScore(companyId, distUser, userType, isHrAndMgrVisible, response, field);
                } else if (FormQuestionSectionsEnum.HR_ONLY.getId().equals(userType)) {
                    return getHrScore(companyId, distUser, userType, response, field);
                }
            }
        }
        return StringUtils.EMPTY;
    }

    private String getHrScore(Long companyId, DistributionUser distUser, Integer userType,
                              Response response, Field field) throws IOException {
        if (distUser.getHrUser() == null) {
            return StringUtils.EMPTY;
        }
        Long key = distUser.getHrUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        // Section-start fields pass even with no stored answer, because their score comes from the
        // group-score query rather than from an answer.
        if ((answer != null || SECTION_START.equals(field.getType()))
                && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())) {
            return formatScore(companyId, answer, response, field, true, userType);
        }
        return StringUtils.EMPTY;
    }

    /**
     * Uses the same section rules as getManagerAns, but formats the reviewer's answer as a score.
     */
    private String getManagerScore(Long companyId, DistributionUser distUser,
                                   Integer userType, boolean isHrAndMgrVisible,
                                   Response response, Field field) throws IOException {
        Long key = distUser.getReviewer().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if ((answer != null || SECTION_START.equals(field.getType()))
                && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
                || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible))) {
            return formatScore(companyId, answer, response, field, true, userType);
        }
        return StringUtils.EMPTY;
    }

    /**
     * Scores the reviewed user's own answer for about-only and about-and-manager fields.
     */
    private String getAboutScore(Long companyId, DistributionUser distUser,
                                 Integer userType, Response response, Field field) throws IOException {
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if ((answer != null || SECTION_START.equals(field.getType()))
                && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection()))) {
            return formatScore(companyId, answer, response, field, true, userType);
        }
        return StringUtils.EMPTY;
    }


    /**
     * Writes the comment row: leading blanks, the comment label, then one cell per field that
     * getComments fills.
     */
    public void createCommentRow(Long companyId, DistributionUser distUser, Row row, Integer userType,
                                 boolean isHrAndMgrVisible,
                                 Map<String, Object> createResponseDataMap, boolean is360Template) {

        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
        List<Field> fields = (List<Field>) createResponseDataMap.get(FIELDS_LIST);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(COMMENT_TEXT));
        cell.setCellStyle(headerStyle);
        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            getComments(companyId, distUser, userType, isHrAndMgrVisible, cell, field);
        }
    }

    /**
     * Fetches the response again for each field cell. With no response the cell gets an empty
     * string; with a response but a non-exportable status the cell gets no value. The helpers
     * start from a null answer and return it unchanged when nothing matches, and setComment then
     * writes nothing.
     */
    private void getComments(Long companyId, DistributionUser distUser, Integer userType, boolean isHrAndMgrVisible, Cell cell, Field field) {
        Response response = dao.getResponse(companyId, distUser.getId(), null, null, null, new ResponseConverterConfig());
        String comment = StringUtils.EMPTY;
        if (response != null) {
            if (isExportAllowed(distUser)) {
                ResponseAnswer ans = null;
                if (userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
                    ans = getAboutComment(companyId, distUser, field, response, ans);
                } else if (userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                    ans = getManagerComment(companyId, distUser, isHrAndMgrVisible, field, response, ans);
                } else if (userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId())) {
                    ans = getHrComment(companyId, distUser, field, response, ans);
                }
                setComment(cell, ans);
            }
        } else {
            cell.setCellValue(comment);
        }
    }

    /**
     * A comment stored as ADF JSON is written as its text, and any other non-empty comment is
     * written raw; null or empty comments leave the cell untouched.
     */
    private void setComment(Cell cell, ResponseAnswer ans) {
        String userComment = ans != null ? ans.getComment() : StringUtils.EMPTY;
        if (userComment != null && !userComment.equals("")) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                Document document = objectMapper.readValue(userComment, Document.class);
                cell.setCellValue(document.text());
            } catch (IOException e) {
                cell.setCellValue(userComment);
            }
        }
    }

    /**
     * Returns the HR user's answer for HR-only fields, or the incoming ans when there is no HR
     * user or no match.
     */
    private ResponseAnswer getHrComment(Long companyId, DistributionUser distUser, Field field, Response response,
                                        ResponseAnswer ans) {
        if (distUser.getHrUser() == null) {
            return ans;
        }
        Long key = distUser.getHrUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())) {
            ans = answer;
        }
        return ans;
    }

    /**
     * Returns the reviewer's answer for manager-visible sections, applying the same HR-and-manager
     * visibility rule as getManagerAns; otherwise it returns the incoming ans.
     */
    private ResponseAnswer getManagerComment(Long companyId, DistributionUser distUser, boolean isHrAndMgrVisible,
                                             Field field, Response response, ResponseAnswer ans) {
        Long key = distUser.getReviewer().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
                || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible))) {
            ans = answer;
        }
        return ans;
    }

    /**
     * Returns the reviewed user's answer for about-only and about-and-manager fields; otherwise it
     * returns the incoming ans.
     */
    private ResponseAnswer getAboutComment(Long companyId, DistributionUser distUser, Field field,
                                           Response response, ResponseAnswer ans) {
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if (field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        } else {
            answer = dao.findResponseAnswer(companyId, response.getId(), field.getId(), key);
        }
        if (answer != null && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
                || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection()))) {
            ans = answer;
        }
        return ans;
    }


    /**
     * Builds the standard workbook. The sections array fixes the block order inside each user as
     * about, then manager, then HR. isOneOnOneWorkflow matches the workflow name case-sensitively,
     * unlike the 360 check in export.
     */
    void createAnswerSheet(Long companyId, List<DistributionUser> distributionUsers,
                           Distribution distribution, User loggedInUser, String path) throws IOException {

        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.service.distribution.questions"));
            boolean isOneOnOneWorkflow = distribution.getForm().getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
            FormQuestionSectionsEnum[] sections = {
                    FormQuestionSectionsEnum.ABOUT_ONLY, FormQuestionSectionsEnum.MANAGER_ONLY, FormQuestionSectionsEnum.HR_ONLY
            };
            CellStyle headerStyle = getCellStyle(false, workbook);
            CellStyle style = ExportUtil.getCellStyle(workbook);
            Map<String, Object> createResponseDataMap = new HashMap<>();
            int rowCount = createHeader(sheet, workbook, distribution, createResponseDataMap, false);
            createResponseDataMap.put(HEADER_STYLE, headerStyle);
            createResponseDataMap.put(STYLE, style);
            createResponseDataMap.put(IS_ONE_ON_ONE_WORKFLOW, isOneOnOneWorkflow);
            createResponseDataMap.put(CURRENT_USER, loggedInUser);
            rowCount = createDistUserResponseRows(companyId, distributionUsers, distribution, sheet, rowCount, sections, createResponseDataMap);
            rowCount++;
            sheet.createRow(rowCount);
            // createHeader has already stored IS_CONFID_TEMPLATE, and containsKey keeps the cast
            // from running on a missing key.
            setSheetProperties(sheet, createResponseDataMap.containsKey(IS_CONFID_TEMPLATE)
                    && (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE), false);

            // getFieldsList stores the objectives field under its type name only for isPrTemplate
            // forms that contain such a field, so only those exports get the second sheet.
            if (createResponseDataMap.containsKey(FieldTypeEnum.IMPORT_OBJECTIVES.getType())) {
                createObjectivesSheet(companyId, workbook, distribution, createResponseDataMap, distributionUsers);
            }

            createFileAndPublishEvent(companyId, workbook, distribution, loggedInUser, path);
        } catch (Exception e) {
            logger.error("Exception while creating excel file in createAnswerSheet", e);
        }
    }

    /**
     * Second sheet: row 0 holds the title merged over columns 0 and 1, a section label in column 2
     * and the section name in column 3. Each user with objectives then gets a block of rows from
     * createOkrRow. This sheet needs distributionUserService from the eight-argument constructor.
     */
    private void createObjectivesSheet(Long companyId, HSSFWorkbook workbook, Distribution distribution,
                                       Map<String, Object> createResponseDataMap,
                                       List<DistributionUser> distributionUsers) throws IOException {
        Sheet objSheet = workbook.createSheet(i18n.getText("com.lantetia.apps.service.distribution.objectives"));
        Row row = objSheet.createRow(0);
        row.setHeightInPoints(50);

        CellStyle headerStyle = getCellStyle(true, workbook);
        int columnCount = -1;
        columnCount++;
        Cell cell = row.createCell(columnCount);
        setTitleCellValue(cell, distribution);
        cell.setCellStyle(headerStyle);
        CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
        // blank cell next to the title
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);

        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.section"));
        cell.setCellStyle(headerStyle);

        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue((String) createResponseDataMap.get(IMPORT_OBJ_SECTION_NAME));
        cell.setCellStyle(headerStyle);
        objSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));

        int maxNoOfObjectives = 0;
        Field impObjField = (Field) createResponseDataMap.get(FieldTypeEnum.IMPORT_OBJECTIVES.getType());
        for (DistributionUser distUser : distributionUsers) {
            DistributionUserObjectivesConverterConfig converterConfig = new DistributionUserObjectivesConverterConfig();
            converterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
            Map<Long, DistributionUserObjectives> objMap = distributionUserService.getObjectiveDistUser(companyId,
                    distUser.getId(), converterConfig);
            if (MapUtils.isNotEmpty(objMap)) {
                createOkrRow(companyId, impObjField, objMap, distUser, objSheet, createResponseDataMap);
                // Tracks the largest objective count so that the header row can be widened to
                // cover each objective column.
                if (objMap.size() > maxNoOfObjectives) {
                    maxNoOfObjectives = objMap.size();
                }
            }
        }
        // width
        objSheet.setColumnWidth(0, 6 * 1024);
        // Widths are in 1/256ths of a character, so column 0 (6 * 1024) is 24 characters wide and
        // column 1 (17 * 1024) is 68.
        objSheet.setColumnWidth(1, 17 * 1024);
        // freeze panes
        objSheet.createFreezePane(3, 1);

        // The first objective column is 3 and already exists, so maxNoOfObjectives - 1 more styled
        // header cells are added. With three objectives, columns 4 and 5 are added, columnCount
        // ends at 5 and the section name is merged over columns 3 to 5. One objective or none adds
        // nothing and skips the merge.
        for (int i = 1; i < maxNoOfObjectives; i++) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
        }

        if (columnCount > 3) {
            objSheet.addMergedRegion(new CellRangeAddress(0, 0, 3, columnCount));
        }

        // auto resize
        for (int i = 2; i <= columnCount; i++) {
            // Auto-sizes from column 2 through the last header column; columns 0 and 1 keep the
            // fixed widths set above.
            objSheet.autoSizeColumn(i);
        }
    }

    /**
     * Appends one user's block below the last used row: a blank spacer row, an objectives header
     * row, then a score row and a comment row for the team member and the same pair for the
     * reviewer, six rows in all. Columns 0 and 1 are merged across the header row and across each
     * score and comment pair, so role and name appear once per pair. This sheet has no HR pair.
     */
    private void createOkrRow(Long companyId, Field impObjField, Map<Long, DistributionUserObjectives> objMap, DistributionUser distUser,
                              Sheet sheet, Map<String, Object> createResponseDataMap) throws IOException {
        int rowCount = sheet.getLastRowNum();
        // rowCount starts at the last used row, so for the first user the spacer is row 1 and the
        // objectives header row is row 2.
        rowCount++;
        sheet.createRow(rowCount);
        rowCount++;
        Row okrRow = sheet.createRow(rowCount);
        createOkrRowHeader(companyId, okrRow, objMap, sheet);
        sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, 0, 1));
        // about user score
        rowCount++;
        okrRow = sheet.createRow(rowCount);
        createOkrScoreRow(companyId, okrRow, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
        // about user score comment
        rowCount++;
        okrRow = sheet.createRow(rowCount);
        createOkrCommentRow(companyId, okrRow, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
        sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 1, 1));

        // manager score
        rowCount++;
        okrRow = sheet.createRow(rowCount);
        createOkrScoreRow(companyId, okrRow, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
        // manager score comment
        rowCount++;
        okrRow = sheet.createRow(rowCount);
        createOkrCommentRow(companyId, okrRow, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
        sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(rowCount - 1, rowCount, 1, 1));
    }

    /**
     * Header row for one user's objectives: the OKR label and two blank styled cells fill columns
     * 0 to 2, then one cell per objective from column 3. The key results fetched here are set on
     * the Objective object itself before its text is built. The score and comment rows iterate the
     * same objMap, so their columns line up with these headers only while its iteration order
     * stays the same.
     */
    private void createOkrRowHeader(Long companyId, Row row, Map<Long, DistributionUserObjectives> objMap, Sheet sheet) {
        int columnCount = -1;

        CellStyle headerStyle = getCellStyle(true, (HSSFWorkbook) sheet.getWorkbook());
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.okrs"));
        cell.setCellStyle(headerStyle);
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);

        for (Map.Entry<Long, DistributionUserObjectives> entry : objMap.entrySet()) {
            List<KeyResult> keyResults = krService.getKeyResults(companyId, entry.getKey());
            DistributionUserObjectives obj = entry.getValue();
            obj.getObjective().setKeyResults(keyResults);
            String cellVal = getOkrHeaderCellValue(obj.getObjective(), obj.getWeightage());
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
            cell.setCellValue(cellVal);
        }
    }

    /**
     * Builds multi-line cell text. It starts with the objective title, then adds one tab-indented
     * line per key result with its translated type label and title, and ends with the weightage. A
     * key result of a type other than the four handled gets no label, only " : " and its title.
     * The Double weight is concatenated directly, so 20 prints as 20.0 and a null weight as null.
     */
    private String getOkrHeaderCellValue(Objective o, Double weight) {
        StringBuilder objString = new StringBuilder();
        objString.append(i18n.getText("com.lantetia.apps.service.distribution.objective"))
                .append(" : ").append(o.getTitle());
        objString.append("\n");
        if (CollectionUtils.isNotEmpty(o.getKeyResults())) {
            objString.append(i18n.getText("com.lantetia.apps.service.distribution.krs"))
                    .append(" :\n");
            for (KeyResult kr : o.getKeyResults()) {
                objString.append("\t");
                if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType())) {
                    objString.append(i18n.getText(KeyResultsEnum.METRIC.getSelectionLabel()));
                } else if (KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())) {
                    objString.append(i18n.getText(KeyResultsEnum.TO_DO.getSelectionLabel()));
                } else if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
                    objString.append(i18n.getText(KeyResultsEnum.JIRA_ISSUES.getSelectionLabel()));
                } else if (KeyResultsEnum.JQL.getSelection().equals(kr.getType())) {
                    objString.append(i18n.getText(KeyResultsEnum.JQL.getSelectionLabel()));
                }
                objString.append(" : ").append(kr.getTitle()).append("\n");
            }
        }
        objString.append(i18n.getText(WEIGHTAGE_I18N_KEY) + " : "  + weight);
        return objString.toString();
    }

    /**
     * Writes a score row on the objectives sheet: role label, person, score label, then one score
     * per objective. The single objectives Field is reused: its objective and objective id are set
     * for each entry before getScores, so the answer lookup targets that objective, and the Field
     * keeps the last values afterwards. HR-and-manager visibility comes from the user's section
     * visibility for the current user.
     */
    private void createOkrScoreRow(Long companyId, Row row, Field impObjField, Map<Long, DistributionUserObjectives> objMap,
                                   Map<String, Object> createResponseDataMap, DistributionUser distUser, int userType) throws IOException {
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = -1;
        String userTypeVal = StringUtils.EMPTY;
        String userNameVal = StringUtils.EMPTY;
        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
            userNameVal = distUser.getUser().getDisplayName() + ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
            userTypeVal = i18n.getText(TEAM_MEMBER_KEY);
        } else if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
            userNameVal = distUser.getReviewer().getDisplayName() + ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null);
            userTypeVal = i18n.getText(REVIEWER_KEY);
        }

        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(userTypeVal);
        cell.setCellStyle(headerStyle);

        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue(userNameVal);
        cell.setCellStyle(headerStyle);

        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(SCORE_TEXT));
        cell.setCellStyle(headerStyle);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);

        Response response = dao.getResponse(companyId, distUser.getId(), null, null, null, new ResponseConverterConfig());
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        boolean isHrAndMgrVisible = distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), currentUser);
        for (Map.Entry<Long, DistributionUserObjectives> entry : objMap.entrySet()) {
            impObjField.setObjective(entry.getValue().getObjective());
            impObjField.setObjectiveId(entry.getKey());
            String cellVal = getScores(companyId, distUser, userType, isHrAndMgrVisible, response, impObjField);
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            cell.setCellValue(cellVal);
        }
    }

    /**
     * Comment row for the same objectives: two blank cells put the label in column 2 under the
     * score label, and impObjField is retargeted for each objective as in createOkrScoreRow.
     */
    private void createOkrCommentRow(Long companyId, Row row, Field impObjField, Map<Long, DistributionUserObjectives> objMap,
                                     Map<String, Object> createResponseDataMap, DistributionUser distUser, Integer userType) {
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = createBlankCells(row, headerStyle, false);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(COMMENT_TEXT));
        cell.setCellStyle(headerStyle);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        boolean isHrAndMgrVisible = distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), currentUser);
        for (Map.Entry<Long, DistributionUserObjectives> entry : objMap.entrySet()) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            impObjField.setObjective(entry.getValue().getObjective());
            impObjField.setObjectiveId(entry.getKey());
            getComments(companyId, distUser, userType, isHrAndMgrVisible, cell, impObjField);
        }
    }

    /**
     * Writes header rows 0 to 4 (section numbers, type, scoring, weightage, question) and returns
     * 4, the index of the last header row, which the response rows increment before creating their
     * first row. Before writing, it records the template flags and loads the field list into the
     * map. The title block is merged over rows 0 to 4 across the leading columns: 0 to 1, or 0 to
     * 2 in the 360 layout.
     */
    private int createHeader(Sheet sheet, HSSFWorkbook workbook, Distribution distribution,
                             Map<String, Object> createResponseDataMap, boolean is360Template) throws IOException {
        int rowCount = -1;
        Form form = distribution.getForm();
        FormTemplate template = form.getFormTemplate();
        // The template's internal name alone decides the kind: one name sets isPrTemplate, another
        // sets isConfidTemplate, and any other template leaves both false.
        boolean isPrTemplate = "raw_appraisal_template".equals(template.getInternalName());
        createResponseDataMap.put(IS_PR_TEMPLATE, isPrTemplate);
        boolean isConfidTemplate = "raw_single_other_reviewer".equals(template.getInternalName());
        createResponseDataMap.put(IS_CONFID_TEMPLATE, isConfidTemplate);
        List<Field> fieldsList = getFieldsList(createResponseDataMap, distribution);
        rowCount++;
        Row row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createSectionRow(fieldsList, row, workbook, distribution, is360Template);
        rowCount++;
        row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createTypeRow(fieldsList, row, workbook, is360Template);
        rowCount++;
        row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createScoringRow(fieldsList, row, workbook, is360Template);
        rowCount++;
        row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createWeightageRow(fieldsList, row, workbook, is360Template);
        rowCount++;
        row = sheet.createRow(rowCount);
        row.setHeightInPoints(100);
        createQuestionRow(fieldsList, row, workbook, sheet, is360Template);
        if (is360Template) {
            sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 2));
        } else {
            sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 1));
        }

        return rowCount;

    }

    /**
     * Loads the distribution's fields, drops duplicates through a HashSet (so Field's equals and
     * hashCode decide what counts as a duplicate) and sorts by sequence. For isPrTemplate forms it
     * walks the sorted list up to the first objectives field and keeps the name of the last
     * section start seen before it. It stores that field and name in the map and removes
     * objectives fields from the main-sheet list. The resulting list, stored under FIELDS_LIST,
     * defines the field columns on the main sheet.
     */
    private List<Field> getFieldsList(Map<String, Object> createResponseDataMap, Distribution distribution) {
        Set<Field> fieldsSet = new HashSet<>();
        // get the fields of the distribution and add to the set
        List<Field> fieldList = formService.getFieldsByDistId(distribution.getId(), distribution.getCompanyId());
        fieldsSet.addAll(fieldList);
        // sort the fieldSet according to the sequence and convert the set into list
        List<Field> fieldsList = fieldsSet.stream()
                .sorted((e1, e2) -> e1.getSequence().compareTo(e2.getSequence()))
                .collect(Collectors.toList());
        if ((boolean) createResponseDataMap.getOrDefault(IS_PR_TEMPLATE, false)) {
            StringBuilder sectionName = new StringBuilder();
            for (Field field : fieldsList) {
                if (FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType())) {
                    createResponseDataMap.put(FieldTypeEnum.IMPORT_OBJECTIVES.getType(), field);
                    break;
                } else if (SECTION_START.equals(field.getType())) {
                    readSectionName(field, sectionName);
                }
            }
            createResponseDataMap.put(IMPORT_OBJ_SECTION_NAME, sectionName.toString());
            fieldsList = fieldsList
                    .stream().filter(f -> !FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(f.getType()))
                    .sorted((e1, e2) -> e1.getSequence().compareTo(e2.getSequence()))
                    .collect(Collectors.toList());
        }
        createResponseDataMap.put(FIELDS_LIST, fieldsList);
        return fieldsList;
    }

    /**
     * Replaces the builder's content with the section's en.text and adds the weight in brackets
     * when the section is scored, using 5 when none is set. A scored section titled Goals with
     * weight 20 gives "Goals (<weightage label> : 20)". A parse failure leaves the builder cleared
     * or partly written.
     */
    private void readSectionName(Field field, StringBuilder sectionName) {
        try {
            sectionName.setLength(0);
            JsonElement setting = JsonParser.parseString(field.getSettings());
            JsonObject en = setting.getAsJsonObject().getAsJsonObject("en");
            sectionName.append(en.has("text") ? en.get("text").getAsString() : StringUtils.EMPTY);
            boolean isScorable = en.has(SCORE) && en.get(SCORE).getAsBoolean();
            if (isScorable) {
                sectionName.append(" (").append(i18n.getText(WEIGHTAGE_I18N_KEY))
                        .append(" : ").append(en.has(WEIGHTAGE) ? en.get(WEIGHTAGE).getAsString() : "5")
                        .append(")");
            }
        } catch (Exception e) { /*ignore*/}
    }

    /**
     * Serialises the workbook to bytes and stores them as an attachment named exported_data_ plus
     * a yyyy-MM-dd_HH-mm-ss timestamp and .xls. It then builds two links: a file-store URL
     * requested with a time 24 hours from now, and a server route that passes the distribution id
     * as ac.attachmentid along with the file name. formDao.getFormExportUrl receives both links,
     * and its result is published in an ExportDistributionEvent for the logged-in user's company.
     */
    private void createFileAndPublishEvent(Long companyId, HSSFWorkbook workbook,
                                           Distribution distribution, User loggedInUser,
                                           String path) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);
        byte[] barray = bos.toByteArray();
        ByteArrayResource resource = new ByteArrayResource(barray);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String name = "exported_data_" + dateFormat.format(date) + ".xls";
        name = StringUtils.replace(name, " ", "_");
        name = StringUtils.replace(name, ",", "_");
        Attachment attachment = createAttachmentObject(companyId, distribution.getId(), name, barray, resource);
        fileStore.create(attachment);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 24);
        String cloudUrl = fileStore.getFileUrl(attachment, cal.getTime(), path);
        String serverUrl = routeHelper.getRouteWithoutContext(companyId) + "?page=forms"
                + "&ac.attachmentid=" + distribution.getId() + "&ac.filename=" + name;
        String fileUrl = formDao.getFormExportUrl(cloudUrl, serverUrl);
        ExportDistributionEvent event = new ExportDistributionEvent(
                distribution, loggedInUser.getId(), EventEnum.EXPORT_DISTRIBUTION.getId(),
                loggedInUser.getCompanyId(), fileUrl);
        eventPublisher.publishEvent(event);
    }

    /**
     * Sets fixed widths for the name columns in 1/256ths of a character: 6 * 1024 is 24
     * characters, 17 * 1024 is 68, 23 * 512 is 46 and 8776 is about 34. The confidential template
     * gets two 46-character columns. It then freezes columns 0 to 2 and the five header rows and
     * auto-sizes the remaining columns.
     */
    private void setSheetProperties(Sheet sheet, boolean isConfidTemplate, boolean is360Template) {
        // width
        if (is360Template) {
            sheet.setColumnWidth(0, 23 * 512);
            sheet.setColumnWidth(1, 8776);
            sheet.setColumnWidth(2, 6 * 1024);

        } else {
            if (isConfidTemplate) {
                sheet.setColumnWidth(0, 23 * 512);
                sheet.setColumnWidth(1, 23 * 512);
            } else {
                sheet.setColumnWidth(0, 6 * 1024);
                sheet.setColumnWidth(1, 17 * 1024);
            }
        }
        // freeze panes
        sheet.createFreezePane(3, 5);
        // Row 0 has one cell per header column, so its physical cell count bounds the auto-size
        // loop; with three fields in the standard layout that count is 6 and columns 2 to 6 are
        // sized.
        int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
        // auto resize the columns depending on the content
        for (int i = 2; i <= columnCount; i++) {
            sheet.autoSizeColumn(i);
        }

    }

    /**
     * For each non-null user, writes the section blocks in the order of sections and then a blank
     * separator row. The distribution is set on each user first because createAnswerRow and
     * createSectionResponseRows read it. HR-and-manager visibility is computed only for
     * isPrTemplate forms and is false otherwise.
     */
    private int createDistUserResponseRows(Long companyId, List<DistributionUser> distributionUsers,
                                           Distribution distribution, Sheet sheet, int rowCount,
                                           FormQuestionSectionsEnum[] sections,
                                           Map<String, Object> createResponseDataMap) throws IOException {
        boolean isPrTemplate = (boolean) createResponseDataMap.get(IS_PR_TEMPLATE);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        for (DistributionUser distUser : distributionUsers) {
            if (distUser != null) {
                distUser.setDistribution(distribution);
                boolean isHrAndMgrVisible = isPrTemplate
                        ? distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), currentUser)
                        : Boolean.FALSE;
                for (FormQuestionSectionsEnum section : sections) {
                    rowCount = createSectionResponseRows(companyId, sheet, rowCount,
                            distUser, isHrAndMgrVisible, section, createResponseDataMap);
                }

                rowCount++;
                sheet.createRow(rowCount);

            }
        }
        return rowCount;
    }

    /**
     * Writes one block per wrapper of a reviewed user, skipping nulls, with a blank row after each
     * block.
     */
    private int create360DistUserResponseRows(Long companyId, List<DistributionUserWrapperVo> wrappers,
                                              Sheet sheet, int rowCount, Map<String, Object> createResponseDataMap,
                                              Distribution distribution) throws IOException {
        for (DistributionUserWrapperVo distUser : wrappers) {
            if (distUser != null) {

                rowCount = create360SectionResponseRows(companyId, sheet, rowCount, distUser, createResponseDataMap, distribution);

                rowCount++;
                sheet.createRow(rowCount);
            }
        }
        return rowCount;
    }

    /**
     * Writes all responders about one reviewed user. The wrapper's anonymity flags are set from
     * the current user and the manager flag before any name is written. userType is fixed to
     * MANAGER_ONLY, so each lookup uses the responder's reviewer id as the answer key. Column 0
     * names the team member and is merged down the whole block, and each responder takes a score
     * row, an answer row and a comment row, with columns 1 and 2 merged over those three.
     */
    private int create360SectionResponseRows(Long companyId, Sheet sheet, int rowCount,
                                             DistributionUserWrapperVo wrapper,
                                             Map<String, Object> createResponseDataMap,
                                             Distribution distribution) throws IOException {

        boolean isUserManager = (boolean) createResponseDataMap.get(IS_USER_MANAGER);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        wrapper.setIsReviewerAnonymous(isUserManager, currentUser, distribution, true);
        wrapper.setIsReviewerTypeAnonymous(isUserManager, currentUser, distribution, true);
        Integer userType = FormQuestionSectionsEnum.MANAGER_ONLY.getId();
        rowCount++;
        Row row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        int columnCount = -1;
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        String cellName = i18n.getText(TEAM_MEMBER_KEY) + " - " + wrapper.getUser().getDisplayName() + ExportUtil.getUserStatusTitle(wrapper.getUser().getStatus(), null);
        cell.setCellValue(cellName);
        cell.setCellStyle(headerStyle);
        int rowFrom = sheet.getLastRowNum();
        // The first responder takes three rows and each later one adds a blank row plus three
        // rows, so k responders span 4k - 1 rows. With two responders starting at row r, the block
        // runs from r to r + 6 and column 0 is merged over it.
        int rowTo = rowFrom + (4 * wrapper.getDistributionUsers().size() - 2);
        sheet.addMergedRegion(new CellRangeAddress(rowFrom, rowTo, 0, 0));
        int i = 0;
        for (DistributionUser distUser : wrapper.getDistributionUsers()) {
            // columnCnt restarts from column 0 for each responder, so the name, type and score
            // label always land in columns 1, 2 and 3 of that responder's first row.
            int columnCnt = columnCount;
            columnCnt++;
            cell = row.createCell(columnCnt);
            StringBuilder cellValue = new StringBuilder();
            if (!wrapper.isReviewerAnonymous()) {
                cellValue.append(distUser.getReviewer().getDisplayName()).append(ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null));
            } else {
                cellValue.append(i18n.getText("com.lantetia.apps.anonymous.text"));
            }
            cell.setCellValue(cellValue.toString());
            cell.setCellStyle(headerStyle);

            columnCnt++;
            cell = row.createCell(columnCnt);
            cellValue = new StringBuilder();
            // The type column shows the anonymous text when the wrapper hides types, otherwise
            // manager, peer or direct report by responder type, and the self label for any other
            // type.
            if (wrapper.isTypeAnonymous()) {
                cellValue.append(i18n.getText("com.lantetia.apps.anonymous.text"));
            } else if (DistUserResponseTypeEnum.MANAGER.getType().equals(distUser.getResponderType())) {
                cellValue.append(i18n.getText("com.lantetia.apps.manager.text"));
            } else if (DistUserResponseTypeEnum.PEER.getType().equals(distUser.getResponderType())) {
                cellValue.append(i18n.getText("com.lantetia.apps.peer.text"));
            } else if (DistUserResponseTypeEnum.DIRECT_REPORT.getType().equals(distUser.getResponderType())) {
                cellValue.append(i18n.getText("com.lantetia.apps.direct.report.text"));
            } else {
                cellValue.append(i18n.getText("com.lantetia.apps.self.text"));
            }
            cell.setCellValue(cellValue.toString());
            cell.setCellStyle(headerStyle);
            create360ScoreRow(companyId, distUser, row, userType, createResponseDataMap, columnCnt);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createAnswerRow(companyId, distUser, row, userType, false, createResponseDataMap, true);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createCommentRow(companyId, distUser, row, userType, false,
                    createResponseDataMap, true);
            // rowFrom is this responder's score row, so rows rowFrom to rowFrom + 2 cover its
            // score, answer and comment; the next responder starts after one blank row, at rowTo +
            // 2.
            rowTo = rowFrom + 2;
            sheet.addMergedRegion(new CellRangeAddress(rowFrom, rowTo, 1, 1));
            sheet.addMergedRegion(new CellRangeAddress(rowFrom, rowTo, 2, 2));
            rowFrom = rowTo + 2;
            i++;
            // Between responders, one blank row is added and a second row is created and then
            // reused as the next responder's score row. Both rows get a styled cell in column 0,
            // so each row of the merged team-member column carries the header style.
            if (i != wrapper.getDistributionUsers().size()) {
                rowCount++;
                row = sheet.createRow(rowCount);
                cell = row.createCell(0);
                cell.setCellStyle(headerStyle);
                rowCount++;
                row = sheet.createRow(rowCount);
                row.setHeightInPoints(25);
                cell = row.createCell(0);
                cell.setCellStyle(headerStyle);
            }
        }

        return rowCount;
    }


    /**
     * Decides whether a section block is written and, if so, writes its score, answer and comment
     * rows below rowCount, returning the index of the last row written. The about block appears
     * only for isPrTemplate forms. The HR block appears only for isPrTemplate forms outside the
     * one-on-one workflow, and only for admins or super admins. In the confidential template the
     * manager block is left out when the current user is the reviewed user, under either value of
     * isAdminSharedWithTeamMember. Every other case writes the block, so forms without
     * isPrTemplate or the confidential template show only the manager block.
     */
    private int createSectionResponseRows(Long companyId, Sheet sheet, int rowCount,
                                          DistributionUser distUser, boolean isHrAndMgrVisible,
                                          FormQuestionSectionsEnum section,
                                          Map<String, Object> createResponseDataMap) throws IOException {
        boolean isPrTemplate = (boolean) createResponseDataMap.get(IS_PR_TEMPLATE);
        boolean isOneOnOneWorkflow = (boolean) createResponseDataMap.get(IS_ONE_ON_ONE_WORKFLOW);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        boolean isConfidTemplate = (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE);
        boolean isAdminSharedWithTeamMember = WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey()
                .equalsIgnoreCase(distUser.getDistribution().getForm().getWorkflow().getName());
        boolean flag = false;
        if (section.getId().equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
            flag = isPrTemplate;
        } else if (section.getId().equals(FormQuestionSectionsEnum.HR_ONLY.getId())
                && !isOneOnOneWorkflow) {
            flag = isPrTemplate && (currentUser.isAdmin() || currentUser.isSuperAdmin());
        } else if (section.getId().equals(FormQuestionSectionsEnum.HR_ONLY.getId())
                && isOneOnOneWorkflow) {
            flag = false;
        } else if (section.getId().equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())
                && isConfidTemplate && !isAdminSharedWithTeamMember) {
            flag = !distUser.getUser().getId().equals(currentUser.getId());
        } else if (section.getId().equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())
                && isConfidTemplate && isAdminSharedWithTeamMember) {
            flag = !distUser.getUser().getId().equals(currentUser.getId());
        } else {
            flag = true;
        }

        if (flag) {
            rowCount++;
            Row row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createScoreRow(companyId, distUser, row, section.getId(), sheet,
                    isHrAndMgrVisible, createResponseDataMap);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createAnswerRow(companyId, distUser, row, section.getId(), isHrAndMgrVisible,
                    createResponseDataMap, false);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createCommentRow(companyId, distUser, row, section.getId(), isHrAndMgrVisible,
                    createResponseDataMap, false);
        }
        return rowCount;
    }

    /**
     * Wraps the bytes in an AttachmentVo of kind form_export_data with the xls MIME type and the
     * distribution id; if the stream cannot be opened, the error is logged and null is returned.
     */
    private Attachment createAttachmentObject(Long companyId, Long id,
                                              String name, byte[] barray, ByteArrayResource resource) {
        Attachment attachment = null;
        try {
            attachment = new AttachmentVo(companyId, null, "form_export_data", id,
                    name, (long) barray.length, "application/vnd.ms-excel", resource.getInputStream());
        } catch (IOException e) {
            logger.error("Error getting input stream from ByteArrayResource", e);
        }
        return attachment;
    }
}
