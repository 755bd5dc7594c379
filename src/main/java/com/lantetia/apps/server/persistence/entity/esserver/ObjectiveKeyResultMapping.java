/*
 * Maps OBJECTIVE_KEY_RESULT, a measurable result under one required objective. Each row holds
 * original, target and current values, a due date, a weight, an order index, a confidence
 * reference and score, and a progress calculation mode with an optional formula. The objective
 * reaches its key results through getObjectiveKeyResults, which resolves through getObjective
 * here. Each key result in turn reaches its progress configs. Deletion is recorded in the
 * IsDeleted flag, which defaults to false.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("OBJECTIVE_KEY_RESULT")
public interface ObjectiveKeyResultMapping extends Entity {
	
	@NotNull
	public ObjectiveMapping getObjective();
	public void setObjective(ObjectiveMapping objectiveMapping);
	
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	public String getName();
	public void setName(String name);
	
	/**
	 * Indexed, so queries that filter on owner can use the index. The column is nullable, so a key
	 * result may have no owner.
	 */
	@Indexed
	public String getOwner();
	public void setOwner(String owner);
	
	@NotNull
	public String getCreator();
    public void setCreator(String creator);
    
    @NotNull
    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);
    
    @NotNull
    public Timestamp getCreated();
    public void setCreated(Timestamp created);
    
    @NotNull
    public Timestamp getModified();
    public void setModified(Timestamp modified);
    
    @NotNull
    public Integer getType();
    public void setType(Integer type);
    
    /**
     * The original, target and current values are all required doubles, so each must be set before
     * the insert.
     */
    @NotNull
    public Double getOriginalValue();
    public void setOriginalValue(Double original);
    
    @NotNull
    public Double getTargetValue();
    public void setTargetValue(Double value);
    
    @NotNull
    public Double getCurrentValue();
    public void setCurrentValue(Double value);
    
    @NotNull
    public Date getDueDate();
    public void setDueDate(Date date);
    
    @NotNull
    @Default("false")
    public Boolean getIsDeleted();
    public void setIsDeleted(Boolean isDeleted);
    
    /**
     * New rows get a weight of 5.0, so key results whose weight is never set all weigh the same.
     */
    @NotNull
    @Default("5.0d")
    public Double getWeightage();
    public void setWeightage(Double weightage);
    
    /**
     * The order index defaults to 1 but is nullable.
     */
    @Default("1")
    public Integer getIndexNo();
    public void setIndexNo(Integer indexNo);
    
    @StringLength(StringLength.UNLIMITED)
    public String getMessage();
    public void setMessage(String message);
    /**
     * Punch-in time, frequency, reminder and confidence status are all optional columns.
     */
    public Timestamp getPunchedIn();
    public void setPunchedIn(Timestamp punchedIn);
    public Integer getFrequency();
    public void setFrequency(Integer frequency);
    public Date getReminder();
    public void setReminder(Date date);
    public ConfidenceStatusMapping getConfStatus();
    public void setConfStatus(ConfidenceStatusMapping confStatus);
    
    /**
     * Stored in the explicit column CONF_SCORE, not under a name derived from the getter.
     * ObjectiveMapping and ObjectiveLinkMapping use the same column name.
     */
    @Accessor("CONF_SCORE")
    public Double getConfidenceScore();
    @Mutator("CONF_SCORE")
    public void setConfidenceScore(Double score);
    
    /**
     * Defaults to 2, the auto mode in the trailing codes. The formula column below is the one that
     * goes with mode 3.
     */
    @NotNull
    @Default("2")
    public Integer getProgressCalMode(); // progress calculation mode: 1 - manual, 2 - auto, 3 - Formula
	public void setProgressCalMode(Integer mode);
    
    public String getProgressCalFormula();
    public void setProgressCalFormula(String formula);
    
    /**
     * Resolves through getObjectiveKeyResult on the config entity and returns every config row for
     * this key result.
     */
    @OneToMany(reverse = "getObjectiveKeyResult")
    public ObjectiveKRProgressConfigMapping[] getObjectiveKRProgressConfig();

}
