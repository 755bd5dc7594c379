/*
 * Maps OBJECTIVE_LINK, a weighted and ordered link from a source record to a linked record, with
 * the kind of link held as a type code. Unlike most entities here, it names both ends by raw Long
 * ids rather than entity references. The schema therefore ties neither id to a table, and callers
 * read them according to the link type. A row also carries a progress value, optional JQL and a
 * title, confidence data, an epic flag and a deleted flag.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("OBJECTIVE_LINK")
public interface ObjectiveLinkMapping extends EntityLong {
	
	@NotNull
	public Integer getLinkType(); // 1: Objective to Jira, 2: Objective to KR
	public void setLinkType(Integer linkType);
	
	@NotNull
	public String getCreator();
    public void setCreator(String creator);
    
    @Indexed
    public String getOwner();
    public void setOwner(String owner);
    
    @NotNull
    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);
    
    @NotNull
    public Timestamp getCreated();
    public void setCreated(Timestamp created);
    
    @NotNull
    public Timestamp getModified();
    public void setModified(Timestamp modified);
    
    /**
     * Indexed, so queries that filter on the source id can use the index. The source id is
     * required, while the source OKR id and type may be null.
     */
    @NotNull
    @Indexed
    public Long getSourceId();
    public void setSourceId(Long sourceId);
    
    public Long getSourceOkrId();
    public void setSourceOkrId(Long sourceOkrId);
    
    public Integer getSourceOkrType();
    public void setSourceOkrType(Integer sourceOkrType); // 1- Objective, 2- KR
    
    /**
     * Required raw id of the linked record. Which table it names follows from getLinkType.
     */
    @NotNull
    public Long getLinkedId();
    public void setLinkedId(Long linkedId);
    
    /**
     * New links get a weight of 5.0, the same default as key results.
     */
    @NotNull
    @Default("5.0d")
    public Double getWeightage();
    public void setWeightage(Double weightage);
    
    @NotNull
    @Default("false")
    public Boolean getIsDeleted();
    public void setIsDeleted(Boolean isDeleted);
    
    /**
     * Progress starts at 0 for a new link unless it is set.
     */
    @NotNull
    @Default("0")
    public Double getProgress();
    public void setProgress(Double progress);
    
    /**
     * Defaults to false.
     */
    @NotNull
    @Default("false")
    public Boolean getIsEpic();
    public void setIsEpic(Boolean isEpic);
    
    @Default("1")
    public Integer getIndexNo();
    public void setIndexNo(Integer indexNo);
    
    public Timestamp getPunchedIn();
    public void setPunchedIn(Timestamp punchedIn);
    
    /**
     * Capped at 450 characters, above the default string length that applies to the other plain
     * String columns here.
     */
    @StringLength(450)
    public String getJql();
    public void setJql(String jql);
    
    public String getTitle();
    public void setTitle(String title);
    
    public ConfidenceStatusMapping getConfStatus();
    public void setConfStatus(ConfidenceStatusMapping confStatus);
    
    /**
     * Mapped explicitly to the column CONF_SCORE.
     */
    @Accessor("CONF_SCORE")
    public Double getConfidenceScore();
    @Mutator("CONF_SCORE")
    public void setConfidenceScore(Double score);
}
