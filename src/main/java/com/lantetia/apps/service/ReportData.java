/*
 * Holds the results of a distribution report as a mutable bean: one distribution id, several form
 * responses split by role, and the user ids involved. Its values are set and read only through the
 * getters and setters.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.vo.FormResponseVo;

import java.util.List;

@SuppressWarnings("PMD.ExcessiveClassLength")
public class ReportData {

    private Long distributionId;

    /**
     * The response from the user side of the form.
     */
    private FormResponseVo userFormResponseVo;

    /**
     * The response from the reviewer side of the form.
     */
    private FormResponseVo reviewerFormResponseVo;
    
    private FormResponseVo userReviewerResponseVo;

    /**
     * The reviewer's remarks, held as a separate response.
     */
    private FormResponseVo reviewerRemarks;

    /**
     * The response from the HR user.
     */
    private FormResponseVo hrUserFormResponseVo;

    /**
     * The ids of the users the report covers.
     */
    private List<Long> userIds;

    public Long getDistributionId() {
        return distributionId;
    }

    public void setDistributionId(Long distributionId) {
        this.distributionId = distributionId;
    }

    public FormResponseVo getUserFormResponseVo() {
        return userFormResponseVo;
    }

    public void setUserFormResponseVo(FormResponseVo userFormResponseVo) {
        this.userFormResponseVo = userFormResponseVo;
    }

    public FormResponseVo getReviewerFormResponseVo() {
        return reviewerFormResponseVo;
    }

    public void setReviewerFormResponseVo(FormResponseVo reviewerFormResponseVo) {
        this.reviewerFormResponseVo = reviewerFormResponseVo;
    }

    public FormResponseVo getHrUserFormResponseVo() {
        return hrUserFormResponseVo;
    }

    public void setHrUserFormResponseVo(FormResponseVo hrUserFormResponseVo) {
        this.hrUserFormResponseVo = hrUserFormResponseVo;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public FormResponseVo getReviewerRemarks() {
        return reviewerRemarks;
    }

    public void setReviewerRemarks(FormResponseVo reviewerRemarks) {
        this.reviewerRemarks = reviewerRemarks;
    }

    public FormResponseVo getUserReviewerResponseVo() {
        return userReviewerResponseVo;
    }

    public void setUserReviewerResponseVo(FormResponseVo userReviewerResponseVo) {
        this.userReviewerResponseVo = userReviewerResponseVo;
    }

}
