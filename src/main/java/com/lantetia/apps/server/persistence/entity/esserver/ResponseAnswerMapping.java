/*
 * Maps RESPONSE_ANSWER, one answer within a form response. A row holds the field answered, the
 * value and a comment as unlimited text, who answered, an optional imported objective and a draft
 * flag. Only the response reference is NOT NULL, and ResponseMapping.getAnswers gathers answers
 * through it.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("RESPONSE_ANSWER")
public interface ResponseAnswerMapping extends EntityLong {

    @NotNull
    public ResponseMapping getResponse();
    public void setResponse(ResponseMapping response);
    public UserMapping getResponseBy();
    public void setResponseBy(UserMapping user);
    public FieldMapping getField();
    public void setField(FieldMapping field);
    @StringLength(StringLength.UNLIMITED)
    public String getValue();
    public void setValue(String value);
    @StringLength(StringLength.UNLIMITED)
    public String getComment();
    public void setComment(String comment);
    public ImportedObjectivesMapping getImportedObjective();
    public void setImportedObjective(ImportedObjectivesMapping objective);
    
    /**
     * Defaults to false, but the column is not NOT NULL, so an explicit null can still be stored.
     */
    @Default("false")
    public Boolean getIsDraft();
    public void setIsDraft(Boolean isDraft);
    
}
