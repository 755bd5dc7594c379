/*
 * Maps table up_frm_sec_score through Active Objects, holding a score for one numbered section of
 * a response. Its group scores are GroupScoreEntity rows that point back to it.
 */
package com.lantetia.apps.server.persistence.entity.response;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_sec_score")
public interface SectionScoreEntity extends RawEntity<Long> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    ResponseEntity getResponse();
    void setResponse(ResponseEntity response);

    @Accessor("sectionid")
    Integer getSectionId();
    @Mutator("sectionid")
    void setSectionId(Integer sectionId);

    @Accessor("score")
    Double getScore();
    @Mutator("score")
    void setScore(Double score);


    /**
     * Loads the GroupScoreEntity rows whose getSectionScore link is this row. The list comes from
     * a query rather than a stored column, and the array is empty when there are none.
     */
    @OneToMany(reverse = "getSectionScore")
    GroupScoreEntity[] getGroupScores();

}
