/*
 * Active Objects entity for the GROUP_SCORE table: one score per field group inside a section
 * score. The group is named only by a nullable integer id, and the score is a nullable Double.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The score of one field group within a section score.
 */
@Preload
@Table("GROUP_SCORE")
public interface GroupScoreMapping extends Entity {

    public SectionScoreMapping getSectionScore();
    public void setSectionScore(SectionScoreMapping sectionScore);

    public Integer getGroupId();
    public void setGroupId(Integer groupId);

    public Double getScore();
    public void setScore(Double score);
}
