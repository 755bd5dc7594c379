/*
 * Answers whether OKR objectives or key results are linked to feedback, passing each query to
 * FeedbackDao. The class is registered under the bean name "feedback_data_bean".
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.service.FeedbackDataService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("feedback_data_bean")
public class FeedbackDataServiceImpl implements FeedbackDataService {

    private final FeedbackDao<Feedback> dao;

    @Inject
    public FeedbackDataServiceImpl(final FeedbackDao<Feedback> dao) {
        this.dao = dao;
    }

    @Override
    public boolean isOkrAssociatedWithFeedback(final Long companyId, final String resourceId,
        final boolean isKeyResult) {
        // isKeyResult chooses the KEY_RESULT or OBJECTIVE resource type, passed to the DAO as the
        // enum constant's name.
        return dao.isResourceAssociatedWithFeedback(companyId, resourceId,
            isKeyResult ? ResourceTypes.KEY_RESULT.name() : ResourceTypes.OBJECTIVE.name());
    }

    @Override
    public boolean isChildKrAssociatedWithFeedback(final Long companyId, final Long objectiveId) {
        // Takes the objective's id and passes it to the DAO unchanged.
        return dao.isChildKrAssociatedWithFeedback(companyId, objectiveId);
    }
}
