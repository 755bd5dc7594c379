/*
 * Active Objects entity for the SECTION_SCORE table. Each row holds a score for one section id
 * under a response. Group score rows point back to it through their getSectionScore accessor, and
 * that reverse link is what getGroupScores lists.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The SectionScoreMapping class stores the score of section.
 *
 */

@Preload
@Table("SECTION_SCORE")
public interface SectionScoreMapping extends Entity {

    ResponseMapping getResponse();

    void setResponse(ResponseMapping value);

    Integer getSectionId();

    void setSectionId(Integer value);

    Double getScore();

    void setScore(Double value);

    @OneToMany(reverse = "getSectionScore")
    GroupScoreMapping[] getGroupScores();
}
