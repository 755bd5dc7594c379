/*
 * Maps table up_frm_res_ans through Active Objects. Each row stores one answer value and its
 * comment within a response. It also links to a form field or an objective, to the responder's id
 * and to a draft flag.
 */
package com.lantetia.apps.server.persistence.entity.response;

import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_res_ans")
public interface ResponseAnswerEntity extends RawEntity<Long> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * Every answer must belong to a response, because this link is marked not null.
     */
    @NotNull
    ResponseEntity getResponse();
    void setResponse(ResponseEntity response);

    /**
     * Reference to field
     */
    FieldEntity getField();
    /**
     * Neither the field link nor the objective link is marked not null, so an answer may point to
     * either of them or to neither.
     */
    void setField(FieldEntity field);

    /**
     * Reference to objective
     */
    ObjectiveEntity getObjective();
    void setObjective(ObjectiveEntity objective);

    /**
     * Who responded to the field
     */
    @Accessor("response_by")
    Long getResponseBy();
    @Mutator("response_by")
    void setResponseBy(Long responseBy);

    /**
     * Comment for this answer
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("comment")
    String getComment();

    @Mutator("comment")
    void setComment(String comment);
    /**
     * Answer value
     */
    @StringLength(StringLength.UNLIMITED)
    @Accessor("value")
    String getValue();

    /**
     * The value is stored as unlimited-length text, so any typed answer is held in its string
     * form.
     */
    @Mutator("value")
    void setValue(String value);


    /**
     * true if this is a draft answer
     */
    @NotNull
    @Default("false")
    @Accessor("IS_DRAFT")
    Boolean getIsDraft();

    /**
     * IS_DRAFT is not null and defaults to false, so a row created without setting it reads as not
     * a draft.
     */
    @Mutator("IS_DRAFT")
    void setIsDraft(Boolean isDraft);

}
