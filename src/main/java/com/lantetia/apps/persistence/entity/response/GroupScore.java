/*
 * Holds one score for a numbered group inside a SectionScore and links back to it through
 * getSectionScore. Together with SectionScore's list of GroupScores, this gives a tree of scores
 * running from response to section to group.
 */
package com.lantetia.apps.persistence.entity.response;

public interface GroupScore {
    public static final String ENTITY_NAME = "up_frm_grp_score";
    public static final String ID = "id";
    public static final String SECTION_SCORE_ID = "section_score_id";
    /**
     * The value is groupid with no underscore, as with SectionScore.SECTION_ID.
     */
    public static final String GROUP_ID = "groupid";
    public static final String SCORE = "score";
    public static final String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    SectionScore getSectionScore();

    void setSectionScore(SectionScore sectionScore);

    Integer getGroupId();

    void setGroupId(Integer groupId);

    Double getScore();

    void setScore(Double score);

}
