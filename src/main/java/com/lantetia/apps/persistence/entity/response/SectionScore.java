/*
 * Holds the score of one numbered section of a Response, plus the list of GroupScores under it.
 * Each GroupScore points back here through getSectionScore.
 */
package com.lantetia.apps.persistence.entity.response;

import java.util.List;

public interface SectionScore {
    public static final String ENTITY_NAME = "up_frm_sec_score";
    public static final String ID = "id";
    public static final String RESPONSE_ID = "response_id";
    public static final String SECTION_ID = "sectionid";
    public static final String SCORE = "score";
    public static final String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    Response getResponse();

    void setResponse(Response response);

    Integer getSectionId();

    void setSectionId(Integer sectionId);

    /**
     * The score is a wrapper Double, here and in GroupScore, so it may be null as well as a
     * number.
     */
    Double getScore();

    void setScore(Double score);

    List<GroupScore> getGroupScores();

    void setGroupScores(List<GroupScore> groupScores);
}
