/*
 * Answers whether feedback is linked to an OKR item by passing each question straight to
 * FeedbackDao. It is registered under the bean name "feedback_data_bean" and holds no state beyond
 * the DAO.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.service.FeedbackDataService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(value = "feedback_data_bean")
public class FeedbackDataServiceImpl implements FeedbackDataService {

    private final FeedbackDao<Feedback> dao;

    @Inject
    public FeedbackDataServiceImpl(FeedbackDao<Feedback> dao) {
        this.dao = dao;
    }

    @Override
    public boolean isOkrAssociatedWithFeedback(Long companyId, String resourceId, boolean isKr) {
        // isKr picks which ResourceTypes constant name, KEY_RESULT or OBJECTIVE, is compared with
        // the stored resource type for resourceId.
        return dao.isResourceAssociatedWithFeedback(companyId, resourceId,
                isKr ? ResourceTypes.KEY_RESULT.name() : ResourceTypes.OBJECTIVE.name());
    }

    @Override
    public boolean isChildKrAssociatedWithFeedback(Long companyId, Long objectiveId) {
        // The objective is identified by its numeric id here, unlike the string resourceId used
        // above.
        return dao.isChildKrAssociatedWithFeedback(companyId, objectiveId);
    }

}
