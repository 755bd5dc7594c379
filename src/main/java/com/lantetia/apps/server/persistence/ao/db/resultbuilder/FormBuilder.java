/*
 * Maps JDBC rows of form columns to FormVo objects by column position, then fills in related data
 * through ActiveObjects. The column lists set the select order: build reads the 15 FIELDS columns,
 * while buildWithFormTemplateField reads the 20 columns of FORM_TEMPLATE_TAB_FIELDS, which appends
 * template and workflow columns. Both mappers leave the modifier as a UserVo that holds only an
 * id. setRelatedData later swaps in the full user, loads labels and, through setSharedUsers, the
 * users the form is shared with, so rows must be mapped before setRelatedData runs on the page.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormLabelEntity;
import com.lantetia.apps.server.persistence.entity.form.FormUserSharingEntity;
import com.lantetia.apps.vo.FormTemplateVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.WorkflowVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.Query;

import org.springframework.data.domain.Page;

public class FormBuilder {
    /**
     * Column names prefixed with the form alias f, in the exact order build reads them, so a query
     * using them must alias the forms table as f.
     */
    public static List<String> FIELDS = new ArrayList<>();

    static {

        FIELDS.add("f."+"id".toUpperCase());
        FIELDS.add("f."+"name".toUpperCase());
        FIELDS.add("f."+"archive_message".toUpperCase());
        FIELDS.add("f."+"modified_by_id".toUpperCase());
        FIELDS.add("f."+"settings".toUpperCase());
        FIELDS.add("f."+"status".toUpperCase());
        FIELDS.add("f."+"is_default".toUpperCase());
        FIELDS.add("f."+"is_deleted".toUpperCase());
        FIELDS.add("f."+"form_template_id".toUpperCase());
        FIELDS.add("f."+"workflow_id".toUpperCase());
        FIELDS.add("f."+"description".toUpperCase());
        FIELDS.add("f."+"created_by".toUpperCase());
        FIELDS.add("f."+"created".toUpperCase());
        FIELDS.add("f."+"modified_by".toUpperCase());
        FIELDS.add("f."+"modified".toUpperCase());

    }

    /**
     * Template columns under alias ft, which buildWithFormTemplateField reads as positions 16 to
     * 18.
     */
    public static final List<String> FORM_TEMPLATE_FIELDS = new ArrayList<>();

    static {
        FORM_TEMPLATE_FIELDS.add("ft."+ "internal_name".toUpperCase());
        FORM_TEMPLATE_FIELDS.add("ft."+ "template_type".toUpperCase());
        // Aliased to FT_SETTINGS so that the combined select list has no second SETTINGS column
        // beside f.SETTINGS.
        FORM_TEMPLATE_FIELDS.add("ft."+ "settings".toUpperCase() + " AS FT_SETTINGS");
    }


    public static final List<String> WORKFLOW_FIELDS = new ArrayList<>();

    static {
        // Workflow columns under alias wf, read as positions 19 and 20; the WF_ aliases keep them
        // apart from f.NAME.
        WORKFLOW_FIELDS.add("wf."+ "name".toUpperCase() + " AS WF_NAME");
        WORKFLOW_FIELDS.add("wf."+ "display_name".toUpperCase() + " AS WF_DISPLAY_NAME");
    }

    public static final List<String> FORM_TEMPLATE_TAB_FIELDS = new ArrayList<>();

    static {
        // Static initializers run in source order, so this block must stay below the three lists
        // it copies. The copy is taken once at class load, so anything added to FIELDS later does
        // not appear here. The result holds 15 + 3 + 2 = 20 entries.
        FORM_TEMPLATE_TAB_FIELDS.addAll(FIELDS);
        FORM_TEMPLATE_TAB_FIELDS.addAll(FORM_TEMPLATE_FIELDS);
        FORM_TEMPLATE_TAB_FIELDS.addAll(WORKFLOW_FIELDS);
    }

    /**
     * Reads positions 1 to 15 in FIELDS order. getLong and getBoolean return 0 and false for SQL
     * NULL, so the template, workflow and modifier ids are 0 rather than null when their column is
     * empty.
     */
    public static Form build(ResultSet rs) throws SQLException {

        int index = 1;

        Long id = rs.getLong(index++);
        String name = rs.getString(index++);
        String archiveMessage = rs.getString(index++);
        Long modifiedById = rs.getLong(index++);
        String settings = rs.getString(index++);
        Long status = rs.getLong(index++);
        Boolean isDefault = rs.getBoolean(index++);
        Boolean deleted = rs.getBoolean(index++);
        Long formTemplateId = rs.getLong(index++);
        Long workflowId = rs.getLong(index++);
        String description = rs.getString(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        // The last read has no increment because no column follows it.
        Date modified = rs.getTimestamp(index);

        // The template, workflow and modifier are stub objects that carry only their ids. Their
        // names come only from buildWithFormTemplateField or, for the modifier, from
        // setRelatedData.
        FormTemplateVo formTemplateVo = new FormTemplateVo();
        formTemplateVo.setId(formTemplateId);

        WorkflowVo workflowVo = new WorkflowVo();
        workflowVo.setId(workflowId);

        UserVo modifiedByUserVo = new UserVo();
        modifiedByUserVo.setId(modifiedById);

        FormVo formVo = new FormVo(id, null, name, description, archiveMessage, settings, formTemplateVo,
                workflowVo, deleted, status, modifiedByUserVo);
        formVo.setCreatedBy(createdBy);
        formVo.setCreated(created);
        formVo.setModifiedBy(modifiedBy);
        formVo.setModified(modified);
        formVo.setIsDefault(isDefault);

        return formVo;
    }

    /**
     * Makes the same first 15 reads as build, followed by the five template and workflow columns,
     * so the row must come from a select built from FORM_TEMPLATE_TAB_FIELDS.
     */
    public static Form buildWithFormTemplateField(ResultSet resultSet) throws SQLException {

        int index = 1;

        Long id = resultSet.getLong(index++);
        String name = resultSet.getString(index++);
        String archiveMessage = resultSet.getString(index++);
        Long modifiedById = resultSet.getLong(index++);
        String settings = resultSet.getString(index++);
        Long status = resultSet.getLong(index++);
        Boolean isDefault = resultSet.getBoolean(index++);
        Boolean deleted = resultSet.getBoolean(index++);
        Long formTemplateId = resultSet.getLong(index++);
        Long workflowId = resultSet.getLong(index++);
        String description = resultSet.getString(index++);
        String createdBy = resultSet.getString(index++);
        Date created = resultSet.getTimestamp(index++);
        String modifiedBy = resultSet.getString(index++);
        Date modified = resultSet.getTimestamp(index++);

        //need to initialize FormTemplate
        String internalName = resultSet.getString(index++);
        // getInt returns 0 for a NULL template type, so this boxed value is never null.
        Integer templateType = resultSet.getInt(index++);
        String settingText = resultSet.getString(index++);

        String workflowName = resultSet.getString(index++);
        String workflowDisplayName = resultSet.getString(index);

        FormTemplateVo formTemplateVo = new FormTemplateVo();
        formTemplateVo.setId(formTemplateId);
        formTemplateVo.setInternalName(internalName);
        formTemplateVo.setTemplateType(templateType);
        formTemplateVo.setSettingText(settingText);

        WorkflowVo workflowVo = new WorkflowVo();
        workflowVo.setId(workflowId);
        workflowVo.setName(workflowName);
        workflowVo.setDisplayName(workflowDisplayName);

        UserVo modifiedByUserVo = new UserVo();
        modifiedByUserVo.setId(modifiedById);

        FormVo formVo = new FormVo(id, null, name, description, archiveMessage, settings, formTemplateVo,
                workflowVo, deleted, status, modifiedByUserVo);
        formVo.setCreatedBy(createdBy);
        formVo.setCreated(created);
        formVo.setModifiedBy(modifiedBy);
        formVo.setModified(modified);
        formVo.setIsDefault(isDefault);

        return formVo;
    }

    /**
     * Walks the page's content, treating null content as empty, and changes each form in place.
     * Each form costs up to one user lookup plus two find queries.
     */
    public static void setRelatedData(ActiveObjects ao, Page<Form> results) {
        for (Form form : Optional.ofNullable(results.getContent()).orElse(Collections.emptyList())) {

            // A stub id of 0 from the row mappers fails the positive check, and the modifier then
            // stays the id-only stub.
            if (form.getModifiedByUser() != null && form.getModifiedByUser().getId() != null &&
                    form.getModifiedByUser().getId() > 0) {
                UserEntity user = ao.get(UserEntity.class, form.getModifiedByUser().getId());
                User modifiedByUser = UserConverter.userEntityToVo(user, new UserConverterConfig());
                form.setModifiedByUser(modifiedByUser);
            }

            // Finds the labels linked to this form by joining label to form_label on LABEL_ID and
            // form_label to form on FORM_ID, filtered by the form id.
            Query labelQuery = Query.select()
                    .alias(LabelEntity.class, "l")
                    .alias(FormLabelEntity.class, "fl")
                    .alias(FormEntity.class, "f")
                    .join(FormLabelEntity.class, "fl.LABEL_ID = l.ID")
                    .join(FormEntity.class, "f.ID = fl.FORM_ID")
                    .where("f.ID = ?", form.getId());
            LabelEntity[] labels = ao.find(LabelEntity.class, labelQuery);

            // Labels are set only when at least one is found; with none, the form's labels are
            // left as they were.
            if (labels != null && labels.length > 0) {
                Set<Label> labelVos = LabelConverter.labelEntityToVos(labels, new LabelConverterConfig());
                form.setLabels(labelVos);
            }

            setSharedUsers(ao, form);

        }
    }


    /**
     * Selects users joined to the sharing table on u.ID = fs.USER_ID and filters on fs.FORM_ID,
     * which gives the users this form is shared with. setRelatedData calls it once per form.
     */
    public static void setSharedUsers(ActiveObjects ao, Form form) {
        Query userQuery = Query.select().from(UserEntity.class)
                .alias(UserEntity.class, "u")
                .alias(FormUserSharingEntity.class, "fs");

        StringBuilder on = new StringBuilder();
        on.append("u.").append("id".toUpperCase());
        on.append(" = ");
        on.append("fs.").append("user_id".toUpperCase());
        userQuery.join(FormUserSharingEntity.class, on.toString());

        userQuery.where(new StringBuilder("fs.").append("form_id".toUpperCase()).append(" = ? ").toString(),
                form.getId());

        UserEntity[] users = ao.find(UserEntity.class, userQuery);

        // With no matching rows, the form's shared users are left unchanged.
        if (users != null && users.length > 0) {
            Set<User> sharedUsers = UserConverter.userEntityArrayToUserSet(users,
                    new UserConverterConfig());
            form.setSharedUsers(sharedUsers);
        }
    }

}
