/*
 * Declares the contract for a form. It covers identity, company, name, description, archive
 * message, settings text and status; links to its FormTemplate, Workflow, last modifying user,
 * labels and fields; and per-caller flags such as edit, delete and view rights. A Response is
 * checked either for chosen question sections through validateResponse or for one field through
 * validateSingleResponse, and each returns a map of strings. Shared users drive hasAccess, the
 * only method with a body here. Jackson deserializes this interface as FormVo.
 */
package com.lantetia.apps.persistence.entity.form;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.vo.FormVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@JsonDeserialize(as = FormVo.class)
public interface Form extends Auditable {
    public static final String ENTITY_NAME = "up_frm_form";
    public static final String ID = "id";
    public static final String COMPANY_ID = "company_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ARCHIVE_MSG = "archive_message";
    public static final String MODIFIED_BY_ID = "modified_by_id";
    public static final String SETTINGS = "settings";
    public static final String STATUS = "status";
    public static final String IS_DEFAULT = "is_default";
    public static final String IS_DELETED = "is_deleted";
    public static final String FORM_TEMPLATE_ID = "form_template_id";
    public static final String WORKFLOW_ID = "workflow_id";
    public static final String FORM_ID = "form_id";
    public static final String LABEL_ID = "label_id";
    public static final String FORM_LABELS_ENTITY_NAME = "up_frm_labels";



    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getArchiveMessage();

    void setArchiveMessage(String archiveMessage);

    String getSettings();

    void setSettings(String settings);

    Long getStatus();

    void setStatus(Long status);

    /**
     * A wrapper Boolean, so the deleted flag can be null as well as true or false.
     */
    Boolean getDeleted();

    void setDeleted(Boolean isDeleted);

    FormTemplate getFormTemplate();

    void setFormTemplate(FormTemplate formTemplate);

    Workflow getWorkflow();

    void setWorkflow(Workflow workflow);

    User getModifiedByUser();

    void setModifiedByUser(User modifiedByUser);

    /**
     * These wildcard set types let implementations hold sets of their own Label, Field or User
     * subtypes. Through this type such a set can be read, but nothing except null can be added to
     * it.
     */
    Set<? extends Label> getLabels();
    void setLabels(Set<? extends Label> labels);

    Set<? extends Field> getFields();

    void setFields(Set<? extends Field> fields);

    /**
     * The sections to check are passed as an array of FormQuestionSectionsEnum values, and the
     * result maps strings to strings.
     */
    Map<String, String> validateResponse(Response response, FormQuestionSectionsEnum[] elements);

    void setDistributionsCount(Integer distributionsCount);

    Integer getDistributionsCount();

    Map<String, String> validateSingleResponse(Response response, Long fieldId);

    void setIsEditable(boolean isEditable);

    boolean getIsEditable();

    List<Field> getSectionFields(int section);

    void setShowSections(List<FormQuestionSectionsEnum> fromQuestionSectionsEnumList);

    boolean getCanEdit();

    void setCanEdit(boolean canEdit);

    boolean getCanDelete();

    void setCanDelete(boolean canDelete);

    Boolean getIsDefault();

    void setIsDefault(Boolean isDefault);

    boolean getCanView();

    void setCanView(boolean canView);

    Set<? extends User> getSharedUsers();

    void setSharedUsers(Set<? extends User> sharedTemplateUsers);

    /**
     * Adds a single user to the shared set that hasAccess scans.
     */
    void addSharedUser(User user);

    /**
     * Returns false for a null user and treats a null shared-user set as empty. Otherwise it
     * matches on equal ids: a user with id 7 gets true against shared ids 3 and 7, and false
     * against an empty set. Two distinct User objects with the same id count as the same user.
     */
    default boolean hasAccess(User user){
        return user!=null && Optional.ofNullable(getSharedUsers()).orElse(Collections.emptySet()).stream().anyMatch(u->user.getId().equals(u.getId()));
    }
}
