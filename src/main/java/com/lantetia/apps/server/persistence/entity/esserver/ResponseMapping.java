/*
 * Maps RESPONSE, one submission of a form, optionally tied to a distribution user. A row holds a
 * status, timestamps and the names of its creator and modifier. Answers, sharings and section
 * scores hang off a response, and each is found through that entity's getResponse. Only the form
 * reference is declared NOT NULL.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("RESPONSE")
public interface ResponseMapping extends EntityLong {

    @NotNull
    public FormMapping getForm();
    
    public void setForm(FormMapping form);
    
    // if distribution user is not null, it contains user, if null, user is either anonymous or any other default user
    @Nullable
    public DistributionUserMapping getDistributionUser();
    
    public void setDistributionUser(DistributionUserMapping distributionUser);
    
    /**
     * Declared as a primitive int, unlike the boxed Integer codes elsewhere, so callers get a
     * plain number rather than an object that may be null.
     */
    public int getStatus();
    
    public void setStatus(int status);
    
    /**
     * Created and modified are nullable here, unlike the required audit timestamps on the
     * objective entities.
     */
    public Timestamp getCreated();

    public void setCreated(Timestamp timestamp);

    public Timestamp getModified();

    public void setModified(Timestamp timestamp);
    
    @OneToMany(reverse = "getResponse")
    public ResponseAnswerMapping[] getAnswers();
    
    @OneToMany(reverse = "getResponse")
    public ResponseShareMapping[] getSharings();
    
    @OneToMany(reverse = "getResponse")
    public SectionScoreMapping[] getSectionScores();
    
    public String getCreatedBy();
    
    public void setCreatedBy(String createdBy);
    
    public String getModifiedBy();
    
    public void setModifiedBy(String modifiedBy);
    
}
