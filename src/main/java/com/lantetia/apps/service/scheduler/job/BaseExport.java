/*
 * Builds an Excel .xls answer sheet (Apache POI HSSF) of a distribution's form responses, stores
 * it through the file store and publishes an export event carrying its download URL. Both export
 * overloads pick a layout from the form's workflow: the 360-review layout writes one block per
 * wrapper of responders, the other writes, per distribution user, a score, answer and comment row
 * for each of the about, manager and HR sections. createHeader must run first, because it fills
 * the shared createResponseDataMap with the field list and template flags that every later row
 * builder reads. Each field becomes one column.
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

/**
 * Instances hold the collaborators used to read responses and store the file; each export run
 * keeps its own state in a local map rather than in fields. distributionUserService is set only by
 * the eight-argument constructor, and the single-user 360 export and the objectives sheet both
 * call it, so those paths need that constructor.
 */
public class BaseExport {

    /**
     * Key inside a field's "en" settings object that gives the question's weight; when scoring is
     * on and it is absent, the weight shown is "5".
     */
    private static final String WEIGHTAGE = "weightage";
    private static final String WEIGHTAGE_I18N_KEY = "com.lantetia.apps.service.distribution.weightage";
    /**
     * Key of the flag in the "en" settings object that marks a question or section as scored.
     */
    private static final String SCORE = "score";
    private static final String COMMENT_TEXT = "com.lantetia.apps.service.distribution.comment.text";
    /**
     * i18n key for the "Score" label, written in column 2 of each score row, or column 3 in 360
     * blocks.
     */
    private static final String SCORE_TEXT = "com.lantetia.apps.form.section.score.title";
    private final I18n i18n;
    private final ResponseDao<Response> dao;
    private final FormDao<Form> formDao;
    private final EventPublisherService eventPublisher;
    private final FileStoreService fileStore;
    private final RouteHelper routeHelper;
    AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
    /**
     * Resolved through BeanCreator when the instance is built rather than passed in; getFieldsList
     * uses it to load the distribution's fields.
     */
    FormService formService = BeanCreator.getBean(FormService.class);
    private final DistributionService distributionService;
    /**
     * Null unless the eight-argument constructor is used.
     */
    private DistributionUserService distributionUserService;
    /**
     * Looked up through BeanCreator in the constructor; supplies the key results shown in
     * objective headings on the objectives sheet.
     */
    private KeyResultService krService;

    private static final Logger logger = LoggerFactory.getLogger(BaseExport.class);
    /**
     * Keys of createResponseDataMap, the per-export map that carries styles, template flags, the
     * current user and the field list from createHeader and the sheet builders to the row
     * builders. Readers cast the stored values, so each key must be put before the builder that
     * reads it runs.
     */
    private static final String FIELDS_LIST = "fieldsList";
    private static final String HEADER_STYLE = "headerStyle";
    private static final String STYLE = "style";
    private static final String IS_PR_TEMPLATE = "isPrTemplate";
    private static final String IS_ONE_ON_ONE_WORKFLOW = "isOneOnOneWorkflow";
    private static final String CURRENT_USER = "currentUser";
    /**
     * Field type of a section heading; its score cell shows the group score from dao.getGroupScore
     * rather than a stored answer.
     */
    private static final String SECTION_START = "SectionStart";
    private static final String CHOICES = "choices";
    private static final String IS_CONFID_TEMPLATE = "isConfidTemplate";
    /**
     * i18n keys for the team-member and reviewer labels written in the first columns of score
     * rows.
     */
    private static final String TEAM_MEMBER_KEY = "com.lantetia.apps.form.section.about.only.title";
    private static final String REVIEWER_KEY = "com.lantetia.apps.form.section.manager.only.title";
    private static final String IS_USER_MANAGER = "isUserManager";
    /**
     * Map key for the heading text, and weight, of the last section that comes before the
     * import-objectives field; it is shown in the objectives sheet's first row.
     */
    private static final String IMPORT_OBJ_SECTION_NAME = "importObjSection";

    /**
     * Resolves krService through BeanCreator; with this constructor distributionUserService stays
     * null.
     */
    public BaseExport(I18n i18n, ResponseDao<Response> dao, FormDao<Form> formDao, EventPublisherService eventPublisher,
            FileStoreService fileStore, RouteHelper routeHelper, DistributionService distributionService) {
        this.i18n = i18n;
        this.dao = dao;
        this.formDao = formDao;
        this.eventPublisher = eventPublisher;
        this.fileStore = fileStore;
        this.routeHelper = routeHelper;
        this.distributionService = distributionService;
        this.krService = BeanCreator.getBean(KeyResultService.class);
    }

    /**
     * Delegates to the seven-argument constructor, then sets distributionUserService, which the
     * single-user 360 export and the objectives sheet depend on.
     */
    public BaseExport(I18n i18n, ResponseDao<Response> responseDao, FormDao<Form> formDao,
        EventPublisherService eventPublisher, FileStoreService fileStore, RouteHelper routeHelper,
        DistributionService distributionService, DistributionUserService distributionUserService) {
        this(i18n, responseDao, formDao, eventPublisher, fileStore, routeHelper, distributionService);
        this.distributionUserService = distributionUserService;
    }

    /**
     * Exports every distribution user. The 360 layout is chosen when the workflow name equals the
     * 360-review key, ignoring case. Exceptions are logged and swallowed here and in the sheet
     * builders, so the caller gets no error signal and, on failure, no event is published.
     */
    public void export(Long companyId, Distribution distribution, User loggedInUser, String path) {
        try {
            boolean is360Template = WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey().
                equalsIgnoreCase(distribution.getForm().getWorkflow().getName());
            if (is360Template) {
                // Groups the distribution users into wrappers with the static
                // DistributionService.build360Wrappers; create360AnswerSheet writes one block per
                // wrapper.
                List<DistributionUserWrapperVo> wrappers = DistributionService.build360Wrappers(distribution);
                create360AnswerSheet(companyId,wrappers,distribution,loggedInUser, path);
            } else {
                createAnswerSheet(companyId,distribution.getDistributionUsers(),distribution, loggedInUser, path);
            }
        } catch (Exception e) {
            logger.error("Exception while export the distribution",e);
        }

    }

    /**
     * Exports a single distribution user. Errors are logged and swallowed, as in the other
     * overload.
     */
    public void export(Long companyId, DistributionUser distUser, User loggedInUser, Distribution dist, String path) {
        try {
            boolean is360Template = WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey().
                equalsIgnoreCase(dist.getForm().getWorkflow().getName());
            if (is360Template) {
                DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
                distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
                // For 360 the single dist user is not enough. The distribution users found for
                // that user's id in this distribution are loaded, with user data converted, and
                // placed on the distribution so that build360Wrappers sees them.
                List<DistributionUser> distUsers=distributionUserService.findByUserAndIdDistUsers(companyId, dist.getId(), distUser.getUser().getId(),
                    distributionUserConverterConfig);
                // This replaces the user list on the Distribution object the caller passed in.
                dist.setDistributionUsers(distUsers);
                List<DistributionUserWrapperVo> wrappers = DistributionService.build360Wrappers(dist);
                create360AnswerSheet(companyId, wrappers, dist, loggedInUser, path);
            }else {
                // A one-element list lets the regular sheet builder be reused unchanged.
                List<DistributionUser> dUsers=new ArrayList<>();
                dUsers.add(distUser);
                createAnswerSheet(companyId, dUsers, dist, loggedInUser, path);
            }
        }catch (Exception e){
            logger.error("Exception while export the distribution user",e);
        }
    }

    /**
     * Writes the 360 sheet in this order: the header with three label columns, the response
     * blocks, a trailing blank row, column sizing, then storage and the event. isUserManager is
     * computed once here and read from the map by each block to decide reviewer anonymity. The
     * workbook is written inside the try-with-resources block, before it is closed.
     */
    private void create360AnswerSheet(Long companyId, List<DistributionUserWrapperVo> wrappers,
        Distribution distribution, User loggedInUser, String path) {
        boolean isUserManager = distributionService.isUserManagerInDistribution(companyId, distribution.getId(),loggedInUser.getId());
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.service.distribution.questions"));
            // The non-header variant, with a white fill, styles the label cells of response rows;
            // header rows build their own grey style.
            CellStyle headerStyle = getCellStyle(false, workbook);
            CellStyle style = ExportUtil.getCellStyle(workbook);
            Map<String, Object> createResponseDataMap = new HashMap<>();
            //create heading of excel sheet like 'Form name', 'Distribution Name'
            int rowCount = createHeader(sheet, workbook, distribution, createResponseDataMap, true);
            createResponseDataMap.put(HEADER_STYLE, headerStyle);
            createResponseDataMap.put(STYLE, style);
            // 360 sheets are never treated as one-on-one workflows.
            createResponseDataMap.put(IS_ONE_ON_ONE_WORKFLOW, false);
            createResponseDataMap.put(CURRENT_USER, loggedInUser);
            createResponseDataMap.put(IS_USER_MANAGER, isUserManager);
            rowCount = create360DistUserResponseRows(companyId, wrappers, sheet, rowCount, createResponseDataMap, distribution);
            // Leaves one empty row after the last block.
            rowCount++;
            sheet.createRow(rowCount);
            setSheetProperties(sheet, false, true);
            createFileAndPublishEvent(companyId, workbook, distribution, loggedInUser, path);
        } catch (Exception e) {
            logger.error("Exception while creating excel file in create360AnswerSheet", e);
        }
    }

    /**
     * Adds a new cell style and font to the workbook on every call. The header variant fills with
     * the palette's GREY_25_PERCENT slot, set to RGB 192,192,192; the other uses WHITE, set to
     * 255,255,255. Palette slots are workbook-wide, so the redefinition applies to every cell that
     * uses that colour index. Both variants are bold, 12-point, black, vertically centred and
     * wrapped, with thin black borders on all four sides.
     */
    private static CellStyle getCellStyle(boolean isHeader, HSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        HSSFPalette palette = workbook.getCustomPalette();

        if (isHeader) {
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), (byte) 192, (byte) 192,
                (byte) 192);
            style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        } else {
            palette.setColorAtIndex(HSSFColor.HSSFColorPredefined.WHITE.getIndex(), (byte) 255, (byte) 255,
                (byte) 255);
            style.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        }

        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        font.setFontHeightInPoints((short) 12);
        font.setBold(true);
        style.setFont(font);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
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
      * Writes header row 0: the title in column 0, a blank styled cell in column 1 (plus column 2
      * for 360), the srno label, then the numbers 1..n over the field columns. With three fields
      * and the regular layout, the label sits in column 2 and 1, 2, 3 fill columns 3-5. The 360
      * layout shifts all of this one column right.
      */
     public void createSectionRow(List<Field> fields, Row row, HSSFWorkbook workbook, Distribution distribution, boolean is360Template) {
        CellStyle headerStyle = getCellStyle(true, workbook);
        // Starting at -1 and incrementing before each createCell makes the first cell column 0;
        // every row builder uses the same pattern.
        int columnCount = -1;
        columnCount++;
        Cell cell = row.createCell(columnCount);
        // createHeader later merges this cell over rows 0-4 and across the blank label columns.
        setTitleCellValue(cell, distribution);
        cell.setCellStyle(headerStyle);
        CellUtil.setAlignment(cell, HorizontalAlignment.CENTER);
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
     * Puts the form name and the distribution name on two lines; the wrap setting in the header
     * style makes the line break visible.
     */
    private void setTitleCellValue(Cell cell, Distribution distribution) {
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.form.name")
            + " : " + distribution.getForm().getName() + "\n"
            + i18n.getText("com.lantetia.apps.service.distribution.distribution.name")
            + " : "+distribution.getTitle());
    }

    /**
     * Header row 1: each field's type in its column. The raw field type string is used, except
     * that "fieldObjectives" is shown as the localized objective label.
     */
    public void createTypeRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
         CellStyle headerStyle=getCellStyle(true,workbook);
        int columnCount=createBlankCells(row, headerStyle, is360Template);
        columnCount++;
        Cell cell=row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.question.type"));
        cell.setCellStyle(headerStyle);
        for(Field field:fields)
        {
            columnCount++;
            cell=row.createCell(columnCount);
            if(field.getType().equals("fieldObjectives")){
                cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.objective"));
            }else{
                cell.setCellValue(field.getType());
            }
            cell.setCellStyle(headerStyle);

        }
    }

    /**
     * Fills the leading label columns with styled empty cells and returns the last column used: 1,
     * or 2 for the 360 layout. The caller's next increment then lands on the row's label column, 2
     * or 3.
     */
    private int createBlankCells(Row row, CellStyle headerStyle, boolean is360Template) {
        int columnCount = -1;
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellStyle(headerStyle);
        if(is360Template) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
        }
        return columnCount;
    }

    /**
     * Header row 2: for each field, the text of its "en".score setting when that reads as true,
     * otherwise the localized "false" text. Settings are parsed with Jackson once per field, and a
     * field with no "en" object counts as not scored.
     */
    public void createScoringRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
        CellStyle headerStyle = getCellStyle(true, workbook);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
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
                // asBoolean is Jackson's conversion, and asText of a true boolean node writes
                // "true".
                if (settingsData != null && settingsData.has("score") && settingsData.get("score").asBoolean()) {
                    cell.setCellValue(settingsData.get("score").asText());
                } else {
                    cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.false"));
                }
                cell.setCellStyle(headerStyle);
            } catch (IOException e) {
                logger.error("Exception while creating excel in the createScoringRowfile()",e);
            }
        }
    }

    /**
     * Header row 3: the weight of each scored field. It is "5" when scoring is on but no weight is
     * set, and empty for unscored fields or for settings that fail to parse. The cell is created
     * after the try block, so every field gets one.
     */
    public void createWeightageRow(List<Field> fields, Row row, HSSFWorkbook workbook, boolean is360Template) {
        CellStyle headerStyle = getCellStyle(true, workbook);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText(WEIGHTAGE_I18N_KEY));
        cell.setCellStyle(headerStyle);

        for (Field field : fields) {
            String weightage = "";
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode settingsJson = mapper.readTree(field.getSettings());
                JsonNode settingsData = settingsJson.get("en");
                if (settingsData != null && settingsData.has(SCORE) && settingsData.get(SCORE).asBoolean()) {
                    if (settingsData.has(WEIGHTAGE)) {
                        // asText keeps the weight as written; a numeric 20 gives "20".
                        weightage = settingsData.get(WEIGHTAGE).asText();
                    } else {
                        weightage = "5";
                    }
                }
            }catch(Exception e){
                // Unreadable settings leave the weightage cell empty.
            }
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellValue(weightage);
            cell.setCellStyle(headerStyle);
        }

    }

    /**
     * Header row 4: each field's question text from formatQuestion, then column sizing through
     * ExportUtil once all header text is in place. An IOException from reading a field's settings
     * propagates up to createHeader.
     */
    public void createQuestionRow(List<Field> fields, Row row, HSSFWorkbook workbook, Sheet sheet, boolean is360Template) throws IOException {
        CellStyle headerStyle = getCellStyle(true, workbook);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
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
     * Turns a stored answer value into display text according to the field type; a null answer
     * becomes "". The checks are independent ifs, so a type matching several runs each in order. A
     * checkbox, for example, first loses its "null," fragments and then has its choice ids mapped
     * to names. Non-scoring mode is used, so choice names, not ids, are returned.
     */
    private String formatAnswer(ResponseAnswer ans,Field field, boolean isScoring) throws IOException {
        String answer = (ans != null ? ans.getValue() : "");
        if(FieldTypeEnum.YES_NO.getType().equals(field.getType())){
            answer = formatYesNoTypeAnswer(answer);
        }
        ObjectMapper mapper = new ObjectMapper();

        if(FieldTypeEnum.DATE.getType().equals(field.getType())){
            JsonNode json = mapper.readTree(field.getSettings());
            answer = formatDateTypeAnswer(json, answer);
        }
        if(FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(field.getType())){
            answer = formatParagraphTypeAnswer(mapper, answer);
        }
        // Removes literal "null," fragments, so "null,2,3" becomes "2,3" before the ids are
        // mapped.
        if(FieldTypeEnum.CHECKBOX.getType().equals(field.getType()) && answer != null && answer.contains("null,")) {
            answer = answer.replace("null,", "");
        }

        if(FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType()) ||
            FieldTypeEnum.CHECKBOX.getType().equals(field.getType()) ||
            FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType()) ||
            FieldTypeEnum.DROPDOWN.getType().equals(field.getType()))
        {
            answer=formatMultiValueAnswer(field, answer, mapper, isScoring);
        }
        return answer;
    }

    /**
     * Maps selected choice ids to names. The answer is split with StringSplitter, and each
     * non-empty item is compared by integer value with every entry of "en".choices. A match
     * appends the choice's name, followed by a comma while cnt says items remain. For items "2"
     * and "5" against choices with ids 1-5 named A-E, cnt goes 2→1→0 and the result is "B,E". In
     * scoring mode the buffer is replaced by the matched id, so the last match, "5", is returned.
     * With no settings or no items the answer comes back unchanged.
     */
    private String formatMultiValueAnswer(Field field, String answer, ObjectMapper mapper, boolean isScoring)
        throws IOException {
        List<String> ansList=StringSplitter.splitToList(answer);
        JsonNode json=mapper.readTree(field.getSettings());
        int cnt=ansList.size();
        if(json!=null && cnt>0)
        {
            JsonNode choicesJson=json.get("en").get(CHOICES);
            StringBuilder mappedAns=new StringBuilder();
            for(String item:ansList.stream().filter(it -> !it.isEmpty()).collect(Collectors.toList()))
            {
                for(JsonNode jsonNode:choicesJson)
                {
                    // NumberUtils.toInt yields 0 for text that is not an integer, so the
                    // comparison is numeric: an item "02" matches id "2".
                    int itemId=NumberUtils.toInt(item);
                    String id=jsonNode.get("id").asText();
                    if(itemId==NumberUtils.toInt(id)){
                        cnt--;
                        readFromJson(mappedAns, jsonNode, cnt);
                        if (isScoring) {
                            mappedAns=new StringBuilder(Integer.toString(itemId));
                        }
                    }
                }
            }
            return mappedAns.toString();
        }
        return answer;
    }

    /**
     * Appends the choice name, with a trailing comma while cnt is still positive.
     */
    private void readFromJson(StringBuilder mappedAns, JsonNode jsonNode, int cnt) {
        mappedAns.append(jsonNode.get("name").asText());
        if (cnt > 0) {
            mappedAns.append(",");
        }
    }

    /**
     * Stored dates are parsed as yyyy-MM-dd and re-rendered with the field's "en".dateFormat
     * pattern; a dd/MM/yyyy pattern puts the day first. A value that does not parse, such as an
     * empty answer, is returned unchanged.
     */
    private String formatDateTypeAnswer(JsonNode json, String answer) {
        if(json!=null){
            String dateFormat=json.get("en").get("dateFormat").asText();
            try{
                Date date=new SimpleDateFormat("yyyy-MM-dd").parse(answer);
                answer = new SimpleDateFormat(dateFormat).format(date);
            }catch(ParseException e){
                // doing nothing
            }
        }
        return answer;
    }

    /**
     * Only "1" maps to the localized yes. "0", an empty answer and any other value all map to no.
     */
    private String formatYesNoTypeAnswer(String ans) {
        String answer = ans;
        if("1".equalsIgnoreCase(ans)){
            answer = i18n.getText("com.lantetia.apps.service.distribution.yes");
        }else if("0".equalsIgnoreCase(ans)){
            answer = i18n.getText("com.lantetia.apps.service.distribution.no");
        }else{
            answer = i18n.getText("com.lantetia.apps.service.distribution.no");
        }
        return answer;
    }

    /**
     * Paragraph answers stored as ADF JSON are reduced to their plain text. A value that does not
     * parse as an ADF Document is returned as stored.
     */
    private String formatParagraphTypeAnswer(ObjectMapper mapper,String ans) {
        String answer=ans;
        if(ans != null && !ans.equals(""))
        {
            try
            {
                Document document=mapper.readValue(ans, Document.class);
                answer=document.text();
            }catch (IOException e){
                // Not an ADF document: the raw answer value is kept as it is.
            }
        }
        return answer;
    }

    /**
     * Produces the text for a score cell. With scoring on, a SectionStart field gets its group
     * score. Multiple-choice, star-rating and dropdown fields give the selected choice id through
     * formatMultiValueAnswer in scoring mode. Any other type returns the stored value, or "" when
     * there is no answer. Checkboxes are not in this list, so their raw value is returned.
     */
    private String formatScore(Long companyId, ResponseAnswer ans,Response response,Field field, boolean isScoring, Integer userType) throws IOException{
        String answer = (ans != null ? ans.getValue() : "");
        ObjectMapper mapper = new ObjectMapper();
        if(isScoring) {
            if (SECTION_START.equals(field.getType())) {
                answer = formatSectionStartScore(companyId, answer, field, mapper, userType, response);
            }
        }
        if(FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType()) ||
            FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType()) ||
            FieldTypeEnum.DROPDOWN.getType().equals(field.getType()))
        {
            answer=formatMultiValueAnswer(field, answer, mapper, isScoring);
        }
        return answer;
    }

    /**
     * Reads "en".groupId from the settings and asks dao.getGroupScore for this response's score in
     * that group. The section id starts as the field's own section but becomes 2 for an about-only
     * row and 3 for a manager-only row, so the score follows the row being written.
     * Double.toString renders a score of 4 as "4.0".
     */
    private String formatSectionStartScore(Long companyId, String answer, Field field, ObjectMapper mapper, Integer userType, Response response) throws IOException{
        JsonNode json=mapper.readTree(field.getSettings());
        if(json!=null){
            int groupId=json.get("en").get("groupId").asInt();
            int sectionId = field.getSection();
            if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
                sectionId = 2;
            } else if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
                sectionId = 3;
            }
            double score = dao.getGroupScore(companyId,groupId,sectionId,response.getId());
            answer=Double.toString(score);
        }
        return answer;
    }

    /**
     * Builds the header text for a question: the "en".label, or failing that the "en".text. Then
     * it adds the choice names for multi-value types, a "Yes/No" line for YesNo fields and the
     * scale range for OpinionScale fields. An import-objectives field that has an objective gets
     * the objective's title appended. The "Yes/No" suffix is literal text, not localized.
     */
    private static String formatQuestion(Field field) throws IOException
    {
        StringBuilder questionName=new StringBuilder();
        ObjectMapper mapper=new ObjectMapper();
        JsonNode json=mapper.readTree(field.getSettings());
        if(json!=null){
            if(json.get("en").has("label"))
            {
                questionName.append(json.get("en").get("label").asText());
            }
            else if(json.get("en").has("text"))
            {
                questionName.append(json.get("en").get("text").asText());
            }
            formatMultiValueQuestion(field, json, questionName);
            if(field.getType().equals("YesNo")){
                questionName.append("\n").append("Yes/No");
            }
            if(field.getType().equals("OpinionScale")){
                questionName.append("\n");
                questionName.append(formatOpinionScaleQuestion(json));
            }
        }
        if(FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType()) && field.getObjective()!=null)
        {
            questionName.append(field.getObjective().getTitle());
        }
        return questionName.toString();
    }

    /**
     * Joins the choice names with "-" and appends " (0-N)", where N is the size of "en".list plus
     * one. Choices "Low" and "High" with a four-entry list give "Low-High (0-5)".
     */
    private static Object formatOpinionScaleQuestion(JsonNode json) {
        JsonNode choicesJson = json.get("en").get(CHOICES);
        JsonNode listJson = json.get("en").get("list");
        int cnt = listJson.size()+1;
        StringBuilder name = new StringBuilder();
        for(JsonNode jsonNode:choicesJson){
            if(name.toString().equals("")) {
                name.append(jsonNode.get("name").asText());
            } else {
                name.append("-").append(jsonNode.get("name").asText());
            }
        }
        name.append(" (").append("0").append("-").append(String.valueOf(cnt)).append(")");
        return name.toString();
    }

    /**
     * For multiple-choice, checkbox, star-rating and dropdown fields, adds each choice name on its
     * own line below the question.
     */
    private static void formatMultiValueQuestion(Field field, JsonNode json, StringBuilder questionName) {
        if (FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType()) ||
                FieldTypeEnum.CHECKBOX.getType().equals(field.getType()) ||
                FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType()) ||
                FieldTypeEnum.DROPDOWN.getType().equals(field.getType())) {
            questionName.append("\n");
            JsonNode choicesJson = json.get("en").get(CHOICES);
            for (JsonNode jsonNode : choicesJson) {
                String name = jsonNode.get("name").asText();
                questionName.append(name).append("\n");
            }
        }
    }


    /**
     * Lists the statuses whose responses may be exported; for any other status the answer, score
     * and comment cells stay empty. Ten submitted, shared, signed-off, awaiting-sign-off or
     * complete states qualify.
     */
    boolean isExportAllowed(DistributionUser user){
        int status = user.getStatus();
        return (status==DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus() ||
            status==DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus() ||
            status==DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus() ||
            status==DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus() ||
            status==DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus() ||
            status== DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SHARED.getStatus()||
            status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus() ||
            status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus() ||
            status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus() ||
            status == DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());
    }

    /**
     * Writes the answer row of a block: styled blank label columns, the "Answer" label, then one
     * answer per field in FIELDS_LIST order, so the columns match the header. Answers appear only
     * when the logged-in user is in the response's share list, is a super admin, or is the account
     * that created the distribution; that last check reads distUser.getDistribution(). Field cells
     * use the plain style and label cells the header style.
     */
    public void createAnswerRow(Long companyId, DistributionUser distUser, Row row, Integer userType, boolean isHrAndMgrVisible, Map<String, Object> createResponseDataMap, boolean is360Template) {
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = createBlankCells(row, headerStyle, is360Template);
        List<Field> fields = (List<Field>)createResponseDataMap.get(FIELDS_LIST);
        CellStyle style = (CellStyle) createResponseDataMap.get(STYLE);
        User loggedInUser = (User) createResponseDataMap.get(CURRENT_USER);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(i18n.getText("com.lantetia.apps.service.distribution.answer.text"));
        cell.setCellStyle(headerStyle);
        Response response=dao.getResponse(companyId,distUser.getId(), null,null, null, new ResponseConverterConfig());
        ResponseShareConverterConfig responseShareConverterConfig=new ResponseShareConverterConfig();
        responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
        // Shares are queried only for a stored response with a positive id. Otherwise the list is
        // empty and visibility rests on the super-admin and creator checks.
        List<ResponseShare> responseShares = response!=null && response.getId()>0?dao.getResponseShares(companyId,response.getId(),responseShareConverterConfig):new ArrayList<>();
        Optional<ResponseShare> involvedUser = responseShares.stream().filter(x -> x.getUser().getId().equals(loggedInUser.getId())).findFirst();
        boolean isShared = involvedUser.isPresent() || loggedInUser.isSuperAdmin() ||
            distUser.getDistribution().getCreatedBy().equals(loggedInUser.getAccountId());
        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            String userAns = getUserAns(companyId, response, distUser, isShared, userType, field, isHrAndMgrVisible);
            cell.setCellValue(userAns);
        }
    }

    /**
     * Returns "" unless a response exists, the status allows export and isShared holds; the row's
     * userType then picks whose answer is read. An HR row with no HR user, or any other userType,
     * also yields "".
     */
    private String getUserAns(Long companyId, Response response, DistributionUser distUser, boolean isShared, Integer userType, Field field, boolean isHrAndMgrVisible) {
        String userAns="";
        if(response!=null && isExportAllowed(distUser) && isShared)
        {
            if(userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
                userAns =getAboutAns(companyId, distUser, field, response);
            }else if(userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                userAns =getManagerAns(companyId, distUser, field, response, isHrAndMgrVisible);
            }else if(userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && distUser.getHrUser() != null) {
                userAns =getHrAns(companyId, distUser, field, response);
            }
        }
        return userAns;
    }

    /**
     * Looks up the team member's answer, using the objective id when the field has one. The answer
     * is shown only for fields in the about-only or about-and-manager section; other sections stay
     * blank even when an answer exists. A formatting IOException is logged and leaves the cell
     * empty.
     */
    private String getAboutAns(Long companyId, DistributionUser distUser, Field field, Response response) {
        String userAns= "";
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId() != null) {
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        }else{
            answer = dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if(answer!=null && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())))
        {
            try {
                userAns=formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getAboutAns()",e);
            }
        }
        return userAns;
    }

    /**
     * Same lookup, keyed by the HR user; only HR-only fields show an answer.
     */
    private String getHrAns(Long companyId, DistributionUser distUser, Field field,Response response){
        String userAns="";
        Long key=distUser.getHrUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        }else{
            answer=dao.findResponseAnswer(companyId, response.getId(), field.getId(),key);
        }
        if(answer!=null && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())){
            try {
                userAns=formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getHrAns()",e);
            }
        }
        return userAns;
    }

    /**
     * Same lookup, keyed by the reviewer. Manager-only and about-and-manager fields always
     * qualify; HR-and-manager fields qualify only when isHrAndMgrVisible is true.
     */
    private String getManagerAns(Long companyId, DistributionUser distUser, Field field, Response response, boolean isHrAndMgrVisible) {
        String userAns="";
        Long key=distUser.getReviewer().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        }else{
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if(answer!=null && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
            || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible)))
        {
            try {
                userAns=formatAnswer(answer, field, false);
            } catch (IOException e) {
                logger.error("Exception in getManagerAns()",e);
            }
        }
        return userAns;
    }

    /**
     * Writes the first row of a section block: the role label in column 0, the person's name and
     * status in column 1, the "Score" label in column 2, then one score per field. Columns 0 and 1
     * are merged over this row and the two below it, which the answer and comment rows fill. On
     * the confidential template the manager row names the team member in column 0 and puts the
     * reviewer label before the name in column 1.
     */
    public void createScoreRow(Long companyId, DistributionUser distUser, Row row, Integer userType, Sheet sheet, boolean isHrAndMgrVisible, Map<String, Object> createResponseDataMap) throws IOException {
        int columnCount = -1;
        String userFullName = null;
        String cellName = null;
        List<Field> fields=(List<Field>)createResponseDataMap.get(FIELDS_LIST);
        CellStyle headerStyle=(CellStyle) createResponseDataMap.get(HEADER_STYLE);
        CellStyle style=(CellStyle) createResponseDataMap.get(STYLE);
        // Unboxing fails if IS_CONFID_TEMPLATE is absent; createHeader always puts it.
        boolean isConfidTemplate = (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE);
        if(userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId()))
        {
            userFullName = distUser.getUser().getDisplayName()+
                ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
            cellName = i18n.getText(TEAM_MEMBER_KEY);
        } else if(userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())){
            userFullName = distUser.getReviewer().getDisplayName()+
                ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null);
            cellName = i18n.getText(REVIEWER_KEY);
            if(isConfidTemplate){
                cellName = i18n.getText(TEAM_MEMBER_KEY)+" - "+
                    distUser.getUser().getDisplayName()+
                    ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
                userFullName = i18n.getText(REVIEWER_KEY)+" - "+userFullName;
            }
        } else if(userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId())){
            if( distUser.getHrUser()!= null) {
                userFullName = distUser.getHrUser().getDisplayName()+
                    ExportUtil.getUserStatusTitle(distUser.getHrUser().getStatus(), null);
                cellName = i18n.getText("com.lantetia.apps.form.section.title.hr");
            }
        }
        // The row was just created, so getLastRowNum is this row's index. The first block's score
        // row is row 5, which merges rows 5-7. Callers must not create a later row before calling.
        int row_from = sheet.getLastRowNum();
        int row_to = row_from + 2;
        columnCount++;
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(cellName);
        cell.setCellStyle(headerStyle);
        sheet.addMergedRegion(new CellRangeAddress(row_from, row_to, 0, 0));
        columnCount++;
        cell = row.createCell(columnCount);
        cell.setCellValue(userFullName);
        cell.setCellStyle(headerStyle);
        columnCount++;
        cell = row.createCell(columnCount);
        sheet.addMergedRegion(new CellRangeAddress(row_from, row_to, 1, 1));
        cell.setCellValue(i18n.getText(SCORE_TEXT));
        cell.setCellStyle(headerStyle);

        // Fetched again for this row; the answer and comment builders each fetch the response for
        // themselves.
        Response response=dao.getResponse(companyId,distUser.getId(), null,null, null, new ResponseConverterConfig());
        for (Field field : fields) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(style);
            String userAns = getScores(companyId,distUser,userType,isHrAndMgrVisible,response,field);
            cell.setCellValue(userAns);
        }
    }

    /**
     * Continues a 360 row whose reviewer and responder-type cells the caller has already written.
     * columnCount is the last column used (2), so the "Score" label goes to column 3 and scores
     * start at column 4, matching the 360 header. HR-and-manager fields are never shown here.
     */
    public void create360ScoreRow(Long companyId, DistributionUser distUser, Row row, Integer userType,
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
     * Gated by a stored response, an exportable status, and a field that is scorable or is a
     * section heading. The row's userType then picks whose answer is scored; any other userType
     * gives "".
     */
    private String getScores(Long companyId, DistributionUser distUser, Integer userType, boolean isHrAndMgrVisible, Response response, Field field)
        throws IOException {
        if(response!=null && isExportAllowed(distUser) && (field.isScorable() || SECTION_START.equals(field.getType())))
        {
            if(FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
                return getAboutScore(companyId, distUser, userType, response, field);
            }else if(FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
                return getManagerScore(companyId, distUser, userType, isHrAndMgrVisible, response, field);
            }else if(FormQuestionSectionsEnum.HR_ONLY.getId().equals(userType) && distUser.getHrUser() != null) {
                return getHrScore(companyId, distUser, userType, response, field);
            }
        }
        return "";
    }

    /**
     * SectionStart fields pass without a stored answer, because their score comes from the group
     * score. Only HR-only fields are scored here.
     */
    private String getHrScore(Long companyId, DistributionUser distUser, Integer userType, Response response, Field field) throws IOException {
        Long key=distUser.getHrUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        }else{
            answer=dao.findResponseAnswer(companyId, response.getId(),field.getId(),key);
        }
        if((answer!=null || SECTION_START.equals(field.getType())) && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())){
            return formatScore(companyId,answer,response,field, true, userType);
        }
        return "";
    }

    /**
     * Keyed by the reviewer; the qualifying sections match those in getManagerAns.
     */
    private String getManagerScore(Long companyId, DistributionUser distUser, Integer userType, boolean isHrAndMgrVisible, Response response, Field field) throws IOException {
        Long key=distUser.getReviewer().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        }else{
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if((answer!=null || SECTION_START.equals(field.getType())) && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
            || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible)))
        {
            return formatScore(companyId,answer,response,field, true, userType);
        }
        return "";
    }

    /**
     * Keyed by the team member; about-only and about-and-manager fields qualify.
     */
    private String getAboutScore(Long companyId, DistributionUser distUser, Integer userType, Response response, Field field) throws IOException {
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId() != null) {
            answer = dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        } else {
            answer = dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if((answer != null || SECTION_START.equals(field.getType())) && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection()))) {
            return formatScore(companyId,answer,response,field,true, userType);
        }
        return "";
    }

    /**
     * Writes the comment row: styled blank label columns, the comment label, then each field's
     * comment.
     */
    public void createCommentRow(Long companyId, DistributionUser distUser, Row row, Integer userType, boolean isHrAndMgrVisible, Map<String, Object> createResponseDataMap, boolean is360Template) {
        CellStyle headerStyle=(CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount=createBlankCells(row, headerStyle, is360Template);
        List<Field> fields=(List<Field>)createResponseDataMap.get(FIELDS_LIST);
        CellStyle style=(CellStyle) createResponseDataMap.get(STYLE);

        columnCount++;
        Cell cell=row.createCell(columnCount);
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
     * Fills one comment cell. With no response the cell gets "". With a status that does not allow
     * export, the cell is left without a value. Otherwise the role-specific lookup returns the
     * qualifying answer or null. The response is fetched once per cell.
     */
    private void getComments(Long companyId, DistributionUser distUser, Integer userType, boolean isHrAndMgrVisible, Cell cell, Field field) {
        String userComment="";
        Response response=dao.getResponse(companyId,distUser.getId(), null,null, null, new ResponseConverterConfig());
        if(response!=null)
        {
            if(isExportAllowed(distUser))
            {
                ResponseAnswer ans=null;
                if(userType.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
                    ans=getAboutComment(companyId, distUser, field, response, ans);
                }else if(userType.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                    ans=getManagerComment(companyId, distUser, isHrAndMgrVisible, field, response, ans);
                }else if(userType.equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && distUser.getHrUser() != null) {
                    ans=getHrComment(companyId, distUser, field, response, ans);
                }
                // A null answer writes nothing and leaves the styled cell blank.
                setComment(cell, ans);
            }
        }else{
            cell.setCellValue(userComment);
        }
    }

    /**
     * Comments stored as ADF JSON show their plain text, and other non-empty text is written as
     * stored. A null or empty comment writes nothing.
     */
    private void setComment(Cell cell, ResponseAnswer ans) {
        String userComment;
        userComment=ans!=null?ans.getComment():"";
        if(userComment!=null && !userComment.equals("")) {
            ObjectMapper objectMapper=new ObjectMapper();
            try {
                Document document=objectMapper.readValue(userComment, Document.class);
                cell.setCellValue(document.text());
            } catch (IOException e) {
                cell.setCellValue(userComment);
            }
        }
    }

    /**
     * Keyed by the HR user. Returns the passed-in ans, which is null from getComments, unless an
     * HR-only field has an answer.
     */
    private ResponseAnswer getHrComment(Long companyId, DistributionUser distUser,Field field,Response response,ResponseAnswer ans){
        Long key=distUser.getHrUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId, response.getId(), field.getId(), field.getObjectiveId(), key);
        }else{
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if(answer!=null && FormQuestionSectionsEnum.HR_ONLY.getId().equals(field.getSection())){
            ans=answer;
        }
        return ans;
    }

    /**
     * Keyed by the reviewer, with the same section rules as getManagerAns.
     */
    private ResponseAnswer getManagerComment(Long companyId, DistributionUser distUser, boolean isHrAndMgrVisible,Field field,Response response, ResponseAnswer ans) {
        Long key=distUser.getReviewer().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        }else{
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if(answer!=null && (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())
            || (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field.getSection()) && isHrAndMgrVisible)))
        {
            ans=answer;
        }
        return ans;
    }

    /**
     * Keyed by the team member; about-only and about-and-manager fields qualify.
     */
    private ResponseAnswer getAboutComment(Long companyId, DistributionUser distUser,Field field,Response response, ResponseAnswer ans) {
        Long key = distUser.getUser().getId();
        ResponseAnswer answer;
        if(field.getObjectiveId()!=null)
        {
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),field.getObjectiveId(),key);
        }else{
            answer=dao.findResponseAnswer(companyId,response.getId(),field.getId(),key);
        }
        if(answer!=null && (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(field.getSection())
            || FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())))
        {
            ans=answer;
        }
        return ans;
    }

    /**
     * Writes the regular sheet in this order: the header, a block per user covering the about,
     * manager and HR sections, a trailing blank row, column sizing, the objectives sheet when
     * needed, then storage and the event. The one-on-one check compares the workflow name
     * case-sensitively. Failures are logged and swallowed.
     */
    void createAnswerSheet(Long companyId, List<DistributionUser> distributionUsers, Distribution distribution, User loggedInUser, String path) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(i18n.getText("com.lantetia.apps.service.distribution.questions"));
            boolean isOneOnOneWorkflow = distribution.getForm().getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
            FormQuestionSectionsEnum[] sections = {FormQuestionSectionsEnum.ABOUT_ONLY, FormQuestionSectionsEnum.MANAGER_ONLY, FormQuestionSectionsEnum.HR_ONLY};
            CellStyle headerStyle = getCellStyle(false, workbook);
            CellStyle style = ExportUtil.getCellStyle(workbook);
            Map<String, Object> createResponseDataMap = new HashMap<>();
            //create heading of excel sheet like 'Form name', 'Distribution Name'
            int rowCount = createHeader(sheet, workbook, distribution, createResponseDataMap, false);
            createResponseDataMap.put(HEADER_STYLE, headerStyle);
            createResponseDataMap.put(STYLE, style);
            createResponseDataMap.put(IS_ONE_ON_ONE_WORKFLOW, isOneOnOneWorkflow);
            createResponseDataMap.put(CURRENT_USER, loggedInUser);
            rowCount = createDistUserResponseRows(companyId, distributionUsers, distribution, sheet, rowCount, sections, createResponseDataMap);
            rowCount++;
            sheet.createRow(rowCount);
            // The confidential flag selects wider first two columns.
            setSheetProperties(sheet, createResponseDataMap.containsKey(IS_CONFID_TEMPLATE) && (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE), false);
            // getFieldsList stores the import-objectives field under its type key only on the
            // appraisal template and only when such a field exists. That entry is what triggers
            // the second sheet.
            if( createResponseDataMap.containsKey(FieldTypeEnum.IMPORT_OBJECTIVES.getType()) ) {
                createObjectivesSheet(companyId, workbook, distribution, createResponseDataMap, distributionUsers);
            }
            createFileAndPublishEvent(companyId, workbook, distribution, loggedInUser, path);
        } catch (Exception e) {
            logger.error("Exception while creating excel file in createAnswerSheet", e);
        }
    }

    /**
     * Adds the objectives sheet. Row 0 holds the title, merged over columns 0-1, the "Section"
     * label in column 2 and the section name from the map in column 3. Each user with objectives
     * gets a block from createOkrRow. Row 0 is then padded with styled cells out to the widest
     * user's objective count, so the section name can be merged across them.
     */
    private void createObjectivesSheet(Long companyId, HSSFWorkbook workbook, Distribution distribution, Map<String, Object> createResponseDataMap, List<DistributionUser> distributionUsers) throws IOException {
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
        for(DistributionUser distUser : distributionUsers) {
            DistributionUserObjectivesConverterConfig converterConfig = new DistributionUserObjectivesConverterConfig();
            converterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
            // This user's objectives, keyed by objective id. A user with none gets no block and
            // does not count toward the width.
            Map<Long, DistributionUserObjectives> objMap = distributionUserService.getObjectiveDistUser(companyId, distUser.getId(), converterConfig);
            if(MapUtils.isNotEmpty(objMap)) {
                createOkrRow(companyId, impObjField, objMap, distUser, objSheet, createResponseDataMap);
                if(objMap.size() > maxNoOfObjectives) {
                    maxNoOfObjectives = objMap.size();
                }
            }
        }
        // Widths are in 1/256 of a character, giving 24 and 68 characters.
        objSheet.setColumnWidth(0, 6144);
        objSheet.setColumnWidth(1, 17408);
        // Keeps label columns 0-2 and row 0 in view while scrolling.
        objSheet.createFreezePane(3, 1);
        // Starts at 1 because column 3 already covers the first objective. If the widest user has
        // three objectives, row 0 extends to column 5.
        for (int i = 1; i < maxNoOfObjectives; i++) {
            columnCount++;
            cell = row.createCell(columnCount);
            cell.setCellStyle(headerStyle);
        }
        // With one objective or none the range would be a single cell, which POI does not accept
        // as a merged region, so the merge is skipped.
        if(columnCount > 3) {
            objSheet.addMergedRegion(new CellRangeAddress(0, 0, 3, columnCount));
        }
        // Sizes every column from 2 to the last header column.
        for(int i = 2; i <= columnCount; i++) {
            objSheet.autoSizeColumn(i);
        }
    }

    /**
     * Appends one user's block after the sheet's last row. The block is a spacer row, then the
     * objective heading row with columns 0-1 merged. A score row and a comment row follow for the
     * team member, then another pair for the reviewer; each pair merges columns 0 and 1 across its
     * two rows. For the first user the last row is 0, so the spacer is row 1, the headings row 2,
     * and the pairs rows 3-4 and 5-6. No HR rows are written here.
     */
    private void createOkrRow(Long companyId, Field impObjField, Map<Long, DistributionUserObjectives> objMap, DistributionUser distUser, Sheet sheet, Map<String, Object> createResponseDataMap) throws IOException {

        int rowCount = sheet.getLastRowNum();
        rowCount++;
        sheet.createRow(rowCount);

        rowCount++;
        Row row = sheet.createRow(rowCount);
        createOkrRowHeader(companyId, row, objMap, sheet);
        sheet.addMergedRegion(new CellRangeAddress(rowCount, rowCount, 0, 1));

        rowCount++;
        row = sheet.createRow(rowCount);
        createOkrScoreRow(companyId, row, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.ABOUT_ONLY.getId());

        rowCount++;
        row = sheet.createRow(rowCount);
        createOkrCommentRow(companyId, row, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
        sheet.addMergedRegion(new CellRangeAddress(rowCount-1, rowCount, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(rowCount-1, rowCount, 1, 1));

        rowCount++;
        row = sheet.createRow(rowCount);
        createOkrScoreRow(companyId, row, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.MANAGER_ONLY.getId());

        rowCount++;
        row = sheet.createRow(rowCount);
        createOkrCommentRow(companyId, row, impObjField, objMap, createResponseDataMap, distUser, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
        sheet.addMergedRegion(new CellRangeAddress(rowCount-1, rowCount, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(rowCount-1, rowCount, 1, 1));

    }

    /**
     * Columns 0-2 hold the "OKRs" label and blank styled cells. Each objective then takes one
     * column from column 3 on, in objMap's iteration order; the score and comment rows iterate the
     * same map instance, so their cells line up under these headings. Key results are loaded per
     * objective id and set on the objective before its text is built.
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

        for(Map.Entry<Long, DistributionUserObjectives> entry : objMap.entrySet()) {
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
     * Builds the heading text: the objective title line, then a key-results line listing each key
     * result as a tab, its localized type label and its title, then the weight line. A key result
     * of an unlisted type gets only the tab and " : title". The weight is concatenated as a
     * Double, so 20 prints as "20.0" and null as "null".
     */
    private String getOkrHeaderCellValue(Objective o, Double weight) {
        StringBuilder objString = new StringBuilder();
        objString.append(i18n.getText("com.lantetia.apps.service.distribution.objective")).append(" : ").append(o.getTitle());
        objString.append("\n");
        if(CollectionUtils.isNotEmpty(o.getKeyResults())) {
            objString.append(i18n.getText("com.lantetia.apps.service.distribution.krs"))
                .append(" :\n");
            for(KeyResult kr : o.getKeyResults()) {
                objString.append("\t");
                if(KeyResultsEnum.METRIC.getSelection().equals(kr.getType())){
                    objString.append(i18n.getText(KeyResultsEnum.METRIC.getSelectionLabel()));
                }else if(KeyResultsEnum.TO_DO.getSelection().equals(kr.getType())){
                    objString.append(i18n.getText(KeyResultsEnum.TO_DO.getSelectionLabel()));
                }else if(KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())){
                    objString.append(i18n.getText(KeyResultsEnum.JIRA_ISSUES.getSelectionLabel()));
                }else if(KeyResultsEnum.JQL.getSelection().equals(kr.getType())){
                    objString.append(i18n.getText(KeyResultsEnum.JQL.getSelectionLabel()));
                }
                objString.append(" : ").append(kr.getTitle()).append("\n");
            }
        }
        objString.append(i18n.getText(WEIGHTAGE_I18N_KEY)+" : "+weight);
        return objString.toString();
    }

    /**
     * Columns 0-2 hold the role label, the person's name and the "Score" label; only about-only
     * and manager-only userTypes fill the first two. The shared impObjField is pointed at each
     * objective before scoring, so the answer lookup uses that objective's id. After the loop it
     * keeps the last objective.
     */
    private void createOkrScoreRow(Long companyId, Row row, Field impObjField, Map<Long, DistributionUserObjectives> objMap,
                                     Map<String, Object> createResponseDataMap, DistributionUser distUser, int userType) throws IOException {
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);

        int columnCount = -1;
        String userTypeVal = "";
        String userNameVal = "";
        if (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(userType)) {
            userNameVal = distUser.getUser().getDisplayName()+
                ExportUtil.getUserStatusTitle(distUser.getUser().getStatus(), null);
            userTypeVal = i18n.getText(TEAM_MEMBER_KEY);
        } else if (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(userType)) {
            userNameVal = distUser.getReviewer().getDisplayName()+
                ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null);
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

        CellStyle style=(CellStyle) createResponseDataMap.get(STYLE);
        Response response=dao.getResponse(companyId,distUser.getId(), null,null, null, new ResponseConverterConfig());
        User currentUser = (User)createResponseDataMap.get(CURRENT_USER);
        // HR-and-manager visibility is decided for the current user, separately for each row.
        boolean isHrAndMgrVisible = distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(),
            currentUser);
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
     * Uses the regular-layout blank cells, so the comment label sits in column 2 and comments
     * start at column 3, under the objective headings. impObjField is pointed at each objective in
     * turn, as in createOkrScoreRow.
     */
    private void createOkrCommentRow(Long companyId, Row row, Field impObjField, Map<Long, DistributionUserObjectives> objMap,
                                     Map<String, Object> createResponseDataMap, DistributionUser distUser, Integer userType) {
        CellStyle headerStyle=(CellStyle) createResponseDataMap.get(HEADER_STYLE);
        int columnCount = createBlankCells(row, headerStyle, false);
        CellStyle style=(CellStyle) createResponseDataMap.get(STYLE);

        columnCount++;
        Cell cell=row.createCell(columnCount);
        cell.setCellValue(i18n.getText(COMMENT_TEXT));
        cell.setCellStyle(headerStyle);

        User currentUser = (User)createResponseDataMap.get(CURRENT_USER);
        boolean isHrAndMgrVisible = distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(),
            currentUser);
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
     * Sets the appraisal and confidential template flags from the template's internal name, then
     * loads the field list. It then writes header rows 0-4: serial numbers, question types,
     * scoring flags, weights and question text. Rows 0-3 are 25 points tall and the question row
     * is 100. The title block is merged over rows 0-4 and columns 0-1, or columns 0-2 for 360.
     */
    private int createHeader(Sheet sheet, HSSFWorkbook workbook, Distribution distribution, Map<String, Object> createResponseDataMap, boolean is360Template) throws IOException {
        int rowCount=-1;
        Form form=distribution.getForm();
        FormTemplate template=form.getFormTemplate();
        // Must be in the map before getFieldsList runs, because it reads this flag.
        boolean isPrTemplate="raw_appraisal_template".equals(template.getInternalName());
        createResponseDataMap.put(IS_PR_TEMPLATE, isPrTemplate);
        boolean isConfidTemplate="raw_single_other_reviewer".equals(template.getInternalName());
        createResponseDataMap.put(IS_CONFID_TEMPLATE, isConfidTemplate);

        List<Field> fieldsList=getFieldsList(createResponseDataMap, distribution);

        rowCount++;
        Row row=sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createSectionRow(fieldsList, row, workbook, distribution, is360Template);

        rowCount++;
        row=sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createTypeRow(fieldsList, row, workbook, is360Template);

        rowCount++;
        row=sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createScoringRow(fieldsList, row, workbook, is360Template);

        rowCount++;
        row=sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        createWeightageRow(fieldsList, row, workbook, is360Template);

        rowCount++;
        row=sheet.createRow(rowCount);
        row.setHeightInPoints(100);
        createQuestionRow(fieldsList, row, workbook, sheet, is360Template);

        // Makes the title cell in column 0 of row 0 span the blank label cells of all five header
        // rows.
        if(is360Template) {
            sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 2));
        }else {
            sheet.addMergedRegion(new CellRangeAddress(0, 4, 0, 1));
        }
        return rowCount;
    }

    /**
     * Deduplicates the distribution's fields through a HashSet, which relies on Field's equals and
     * hashCode, then sorts them by sequence because set iteration order is unspecified. On the
     * appraisal template it scans in order: each SectionStart before the first import-objectives
     * field overwrites the stored section name. That field is then saved in the map and the scan
     * stops. Finally all import-objectives fields are removed from the columns.
     */
    private List<Field> getFieldsList(Map<String, Object> createResponseDataMap, Distribution distribution) {
        Set<Field> fieldsSet = new HashSet<>();
        List<Field> fieldList=formService.getFieldsByDistId(distribution.getId(), distribution.getCompanyId());
        fieldsSet.addAll(fieldList);
        List<Field> fieldsList=fieldsSet.stream().sorted((e1, e2) -> e1.getSequence().compareTo(e2.getSequence()))
            .collect(Collectors.toList());

        if( (Boolean) createResponseDataMap.getOrDefault(IS_PR_TEMPLATE, false) )
        {
            StringBuilder sectionName = new StringBuilder();
            for(Field field : fieldsList) {
                if( FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType()) ) {
                    createResponseDataMap.put( FieldTypeEnum.IMPORT_OBJECTIVES.getType(), field );
                    break;
                }
                if( SECTION_START.equals(field.getType()) ) {
                    readSectionName(field, sectionName);
                }
            }
            createResponseDataMap.put(IMPORT_OBJ_SECTION_NAME, sectionName.toString());
            fieldsList = fieldsList.stream().filter(f -> !FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(f.getType()))
                .sorted((e1, e2) -> e1.getSequence().compareTo(e2.getSequence())).collect(Collectors.toList());
        }
        createResponseDataMap.put(FIELDS_LIST, fieldsList);
        return fieldsList;
    }

    /**
     * Clears the buffer first, so only the latest section's heading survives. Writes the
     * "en".text, plus " (Weightage : w)" with the localized label when the section is scored; w
     * defaults to 5. A section "Goals" scored without a weight gives "Goals (Weightage : 5)".
     * Parse errors are ignored, leaving whatever was written before the failure.
     */
    private void readSectionName(Field field, StringBuilder sectionName) {
        try {
            sectionName.setLength(0);
            JsonElement setting = JsonParser.parseString(field.getSettings());
            JsonObject en = setting.getAsJsonObject().getAsJsonObject("en");
            sectionName.append(en.has("text") ? en.get("text").getAsString() : "");
            boolean isScorable = en.has(SCORE) && en.get(SCORE).getAsBoolean();
            if(isScorable) {
                sectionName.append(" (").append(i18n.getText(WEIGHTAGE_I18N_KEY)).append(" : ")
                    .append(en.has(WEIGHTAGE) ? en.get(WEIGHTAGE).getAsString() : "5").append(")");
            }
        }catch (Exception e) {
            // Doing nothing
        }
    }

    /**
     * Serializes the workbook to memory, names it "exported_data_" plus a yyyy-MM-dd_HH-mm-ss
     * timestamp and ".xls", and stores it through the file store. A file URL is requested with a
     * time 24 hours ahead. A server URL is built from the company route, with the distribution id
     * and file name as query parameters. formDao.getFormExportUrl receives both URLs, and its
     * result is the URL carried by the published ExportDistributionEvent.
     */
    private void createFileAndPublishEvent(Long companyId, HSSFWorkbook workbook, Distribution distribution,
                                           User loggedInUser, String path) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);
        byte[] barray = bos.toByteArray();
        ByteArrayResource resource = new ByteArrayResource(barray);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String name = "exported_data_" + dateFormat.format(date) + ".xls";
        name = StringUtils.replace(name, " ", "_");
        name = StringUtils.replace(name, ",", "_");
        // createAttachmentObject returns null when its input stream cannot be opened.
        Attachment attachment = createAttachmentObject(companyId, distribution.getId(), name, barray, resource);
        fileStore.create(attachment);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 24);
        String cloudUrl = fileStore.getFileUrl(attachment, cal.getTime(), path);
        String serverUrl = routeHelper.getRouteWithoutContext(companyId) + "?page=forms&ac.attachmentid="
            + distribution.getId() + "&ac.filename=" + name;
        String fileUrl = formDao.getFormExportUrl(cloudUrl, serverUrl);
        ExportDistributionEvent event=new ExportDistributionEvent(distribution,loggedInUser.getId(),
            EventEnum.EXPORT_DISTRIBUTION.getId(), loggedInUser.getCompanyId(), fileUrl);
        eventPublisher.publishEvent(event);
    }

    /**
     * Widths are in 1/256 of a character. The 360 label columns are about 46, 34 and 24 characters
     * wide, the confidential template uses 46 and 46, and all others use 24 and 68. Freezing at
     * (3, 5) keeps columns 0-2 and the five header rows visible. The cell count of header row 0
     * bounds the auto-sized columns, starting from column 2.
     */
    private void setSheetProperties(Sheet sheet, boolean isConfidTemplate, boolean is360Template) {
        if(is360Template) {
            sheet.setColumnWidth(0, 11776);
            sheet.setColumnWidth(1, 8776);
            sheet.setColumnWidth(2, 6144);
        } else if (isConfidTemplate) {
            sheet.setColumnWidth(0, 11776);
            sheet.setColumnWidth(1, 11776);
        }else {
            sheet.setColumnWidth(0, 6144);
            sheet.setColumnWidth(1, 17408);
        }
        sheet.createFreezePane(3, 5);

        int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
        for(int i = 2; i <= columnCount; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Writes each non-null user's block followed by a blank spacer row, and returns the index of
     * the last row written for the caller to continue from. The distribution is set back on each
     * user because createAnswerRow checks its creator and createSectionResponseRows reads its
     * workflow. HR-and-manager visibility is worked out only on the appraisal template and is
     * false otherwise.
     */
    private int createDistUserResponseRows(Long companyId, List<DistributionUser> distributionUsers, Distribution distribution, Sheet sheet, int rowCount, FormQuestionSectionsEnum[] sections, Map<String, Object> createResponseDataMap) throws IOException {
        boolean isPrTemplate = (boolean) createResponseDataMap.get(IS_PR_TEMPLATE);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        for (DistributionUser distUser : distributionUsers) {
            if (distUser != null) {
                distUser.setDistribution(distribution);
                boolean isHrAndMgrVisible=isPrTemplate?distUser.isSectionVisible(FormQuestionSectionsEnum.HR_AND_MANAGER.getId(), currentUser):Boolean.FALSE;
                for (FormQuestionSectionsEnum section : sections) {
                    rowCount = createSectionResponseRows(companyId, sheet, rowCount, distUser, isHrAndMgrVisible, section, createResponseDataMap);
                }
                rowCount++;
                sheet.createRow(rowCount);
            }
        }
        return rowCount;
    }

    /**
     * Writes one block per non-null wrapper, each followed by a blank spacer row.
     */
    private int create360DistUserResponseRows(Long companyId, List<DistributionUserWrapperVo> wrappers,
        Sheet sheet, int rowCount, Map<String, Object> createResponseDataMap, Distribution distribution)
        throws IOException {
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
     * Writes the 360 block for one team member. The wrapper's anonymity flags are first set from
     * isUserManager, the current user and the distribution. Column 0 of the first row names the
     * team member and is merged downward. Each responder then gets a score row (reviewer name or
     * the anonymous text in column 1, responder type in column 2, scores from column 4), an answer
     * row and a comment row. Two filler rows with a styled column 0 cell separate consecutive
     * responders.
     */
    private int create360SectionResponseRows(Long companyId, Sheet sheet, int rowCount, DistributionUserWrapperVo wrapper,
        Map<String, Object> createResponseDataMap, Distribution distribution) throws IOException {
        boolean isUserManager = (boolean) createResponseDataMap.get(IS_USER_MANAGER);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        wrapper.setIsReviewerAnonymous(isUserManager, currentUser, distribution, true);
        wrapper.setIsReviewerTypeAnonymous(isUserManager, currentUser, distribution, true);
        // Every responder's answers are read through the manager-only lookups, which key on
        // distUser.getReviewer().
        Integer userType = FormQuestionSectionsEnum.MANAGER_ONLY.getId();

        rowCount++;
        Row row = sheet.createRow(rowCount);
        row.setHeightInPoints(25);
        int columnCount = -1;
        CellStyle headerStyle = (CellStyle) createResponseDataMap.get(HEADER_STYLE);
        columnCount++;
        Cell cell = row.createCell(columnCount);
        String cellName = i18n.getText(TEAM_MEMBER_KEY) + " - " +
            wrapper.getUser().getDisplayName() + ExportUtil.getUserStatusTitle(wrapper.getUser().getStatus(), null);
        cell.setCellValue(cellName);
        cell.setCellStyle(headerStyle);
        int row_from = sheet.getLastRowNum();
        int row_to = row_from + (4 * wrapper.getDistributionUsers().size() - 2);
        sheet.addMergedRegion(new CellRangeAddress(row_from, row_to, 0, 0));

        int i = 0;
        for (DistributionUser distUser : wrapper.getDistributionUsers()) {

            int columnCnt = columnCount;
            columnCnt++;
            cell = row.createCell(columnCnt);
            StringBuilder cellValue = new StringBuilder();
            if (!wrapper.isReviewerAnonymous()) {
                cellValue.append(distUser.getReviewer().getDisplayName())
                    .append(ExportUtil.getUserStatusTitle(distUser.getReviewer().getStatus(), null));
            } else {
                cellValue.append(i18n.getText("com.lantetia.apps.anonymous.text"));
            }
            cell.setCellValue(cellValue.toString());
            cell.setCellStyle(headerStyle);

            columnCnt++;
            cell = row.createCell(columnCnt);
            cellValue = new StringBuilder();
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
            createCommentRow(companyId, distUser, row, userType, false, createResponseDataMap, true);
            row_to = row_from + 2;
            sheet.addMergedRegion(new CellRangeAddress(row_from, row_to, 1, 1));
            sheet.addMergedRegion(new CellRangeAddress(row_from, row_to, 2, 2));
            row_from = row_to + 2;
            i++;
            // No filler rows follow the last responder.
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
     * Decides whether this section's three rows are written for the user, then writes the score,
     * answer and comment rows. The about section appears only on the appraisal template. The HR
     * section appears only on the appraisal template, outside one-on-one workflows, and for an
     * admin or super admin. On the confidential template, the manager section appears only when
     * the current user is not the team member. Every other case is written. Returns the last row
     * index used.
     */
    private int createSectionResponseRows(Long companyId, Sheet sheet, int rowCount, DistributionUser distUser, boolean isHrAndMgrVisible, FormQuestionSectionsEnum section, Map<String, Object> createResponseDataMap) throws IOException{
        boolean isPrTemplate = (boolean) createResponseDataMap.get(IS_PR_TEMPLATE);
        boolean isOneOnOneWorkflow = (boolean) createResponseDataMap.get(IS_ONE_ON_ONE_WORKFLOW);
        User currentUser = (User) createResponseDataMap.get(CURRENT_USER);
        boolean isConfidTemplate = (boolean) createResponseDataMap.get(IS_CONFID_TEMPLATE);
        boolean isAdminSharedWithTeamMember = WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey().
                equalsIgnoreCase(distUser.getDistribution().getForm().getWorkflow().getName());
        boolean flag = false;
        if (section.getId().equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
            flag = isPrTemplate;
        } else if (section.getId().equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && !isOneOnOneWorkflow) {
            flag = isPrTemplate && (currentUser.isAdmin() || currentUser.isSuperAdmin());
        } else if (section.getId().equals(FormQuestionSectionsEnum.HR_ONLY.getId()) && isOneOnOneWorkflow) {
            // As there are no HR sections in answersheet for one2one workflow
            flag = false;
        } else if (section.getId().equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId()) && isConfidTemplate && !isAdminSharedWithTeamMember){
            // If confidential template then only reviewer can view other person confidential responses
            flag = !distUser.getUser().getId().equals(currentUser.getId());
        } else if (section.getId().equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId()) && isConfidTemplate && isAdminSharedWithTeamMember){
            // If confidential template then only reviewer can view other person confidential responses
            flag = !distUser.getUser().getId().equals(currentUser.getId());
        } else {
            flag = true;
        }
        if (flag) {
            rowCount++;
            Row row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createScoreRow(companyId, distUser, row, section.getId(), sheet, isHrAndMgrVisible, createResponseDataMap);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createAnswerRow(companyId, distUser, row, section.getId(), isHrAndMgrVisible, createResponseDataMap, false);
            rowCount++;
            row = sheet.createRow(rowCount);
            row.setHeightInPoints(25);
            createCommentRow(companyId, distUser, row, section.getId(), isHrAndMgrVisible, createResponseDataMap, false);
        }
        return rowCount;
    }

    /**
     * Wraps the bytes as an attachment of type "form_export_data", owned by the distribution id,
     * with the byte length and the application/vnd.ms-excel content type. If the input stream
     * cannot be opened, the error is logged and null is returned.
     */
    private Attachment createAttachmentObject(Long companyId, Long id, String name, byte[] barray, ByteArrayResource resource) {
        Attachment attachment = null;
        try {
            attachment = new AttachmentVo(companyId, null,
                "form_export_data", id, name, (long) barray.length, "application/vnd.ms-excel",
                resource.getInputStream());
        } catch (IOException e) {
            logger.error("Error getting input stream from ByteArrayResource", e);
        }
        return attachment;
    }
}
