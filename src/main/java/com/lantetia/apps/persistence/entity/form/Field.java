/*
 * Declares the contract for one question on a form: its id, name, type string, settings text,
 * sequence and section, plus links back to its Form, to an objective and to the ResponseAnswer
 * given for it. Jackson builds a FieldVo whenever this interface is deserialized. The string
 * constants give the entity name and the snake_case names of its attributes.
 */
package com.lantetia.apps.persistence.entity.form;

import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.vo.FieldVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;

@JsonDeserialize(as = FieldVo.class)
public interface Field {
    /**
     * FieldTypeEnum's OBJ_FIELD_TYPE constant uses this value as both its label key and its type.
     */
    public static final String OBJ_FIELD_TYPE = "fieldObjectives";
    public static final String ENTITY_NAME = "up_frm_field";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SEQUENCE_NO = "sequence_no";
    public static final String FORM_ID = "form_id";
    public static final String FIELD_SETTINGS = "field_settings";
    public static final String FIELD_TYPE = "field_type";
    public static final String SECTION = "section";
    public static final String COMPANY_ID = "company_id";
    public static final String IS_DELETED = "is_deleted";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getSettings();

    void setSettings(String settings);

    /**
     * The type string can be checked against FieldTypeEnum type values through
     * FieldTypeEnum.getTypeLabel, which gives null for one it does not know.
     */
    String getType();

    void setType(String type);

    Long getSequence();

    void setSequence(Long sequence);

    Integer getSection();

    void setSection(Integer section);

    Form getForm();

    void setForm(Form form);

    int getGroupNumber();

    void setGroup(Integer group);

    /**
     * isScorable, hasValidWeightage and getWeightage form one group; getWeightage returns a
     * primitive double, so it can never hand back null.
     */
    boolean isScorable();

    boolean hasValidWeightage();

    double getWeightage();

    void setFieldIndex(Long fieldIndex);

    String getCompositeId();

    ResponseAnswer getResponseAnswer();

    void setResponseAnswer(ResponseAnswer responseAnswer);

    Long getObjectiveId();

    void setObjectiveId(Long objectiveId);

    void setObjective(Objective objective);

    Objective getObjective();

    ArrayNode getChoices();

    /**
     * A primitive boolean, unlike Form.getDeleted, which returns a nullable Boolean.
     */
    boolean getIsDeleted();

    void setIsDeleted(boolean isDeleted);
}
