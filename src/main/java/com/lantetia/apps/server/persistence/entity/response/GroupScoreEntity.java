/*
 * Maps each row of table up_frm_grp_score to an object through the Active Objects library. A row
 * is a score for one numbered group under a section score. @Preload makes all of its columns load
 * whenever rows are fetched.
 */
package com.lantetia.apps.server.persistence.entity.response;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_grp_score")
public interface GroupScoreEntity extends RawEntity<Long> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * This is a required link to the owning section score. SectionScoreEntity.getGroupScores finds
     * group rows through this getter.
     */
    @NotNull
    SectionScoreEntity getSectionScore();
    void setSectionScore(SectionScoreEntity sectionScore);

    @Accessor("groupid")
    Integer getGroupId();
    @Mutator("groupid")
    void setGroupId(Integer groupId);

    @Accessor("score")
    Double getScore();
    @Mutator("score")
    void setScore(Double score);

}
