/*
 * Contract for company-scoped form responses and what hangs off them: answers, section scores and
 * shares. Read methods that take converter configurations let the caller choose how results are
 * converted, and the several answer and comment queries differ by whose answers they select: the
 * user, reviewers, HR or 360 responders.
 */
package com.lantetia.apps.persistence.dao.response;

import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Data access for form responses, their answers, section scores and sharing.
 */
public interface ResponseDao<T extends Response> {

    Response updateResponse(Long companyId, Response response);

    void updateResponseSharing(Long companyId, List<ResponseShare> responseShares, Long responseId);

    void addResponseShare(Long companyId, ResponseShare responseShare);

    Response createResponse(Long companyId, Response response);

    SectionScore getSectionScore(Long companyId, Long responseId, Integer sectionId);

    /**
     * Looks a response up by distribution user id, whereas getFormResponse takes a response id;
     * both take the same four converter configurations.
     */
    Response getResponse(Long companyId, Long distUserId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig, ResponseConverterConfig responseConverterConfig);

    /**
     * Deprecated; the overload below also takes a ResponseAnswerConverterConfig.
     */
    @Deprecated
    List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId);

    List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig);

    List<ResponseAnswer> getResponseAnswersByUser(Long companyId, Long responseId, Long responseBy, ResponseAnswerConverterConfig responseAnswerConverterConfig);

    List<ResponseShare> getResponseShares(Long companyId, Long responseId, ResponseShareConverterConfig responseShareConverterConfig);

    /**
     * The overload below also matches on an objective id.
     */
    ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long userId);

    ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long objectiveId, Long userId);

    Response getFormResponse(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig, ResponseConverterConfig responseConverterConfig);

    /**
     * Unlike the other ids, group, section and response ids are primitives here, so they cannot be
     * null.
     */
    double getGroupScore(Long companyId, int groupId, int sectionId, long responseId);

    List<User> findAllSharedUsers(Long companyId, Long responseId);

    /**
     * The four answer queries share one shape; the wildcard result lets an implementation return a
     * list of a ResponseAnswer subtype, and the 360 variant also takes responder types.
     */
    List<? extends ResponseAnswer> getUserResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy);

    List<? extends ResponseAnswer> getReviewerResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy);

    List<? extends ResponseAnswer> getHrResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy);

    List<? extends ResponseAnswer> getReviewer360Answers(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderTypes);

    /**
     * Paged comments over several distributions with a viewFor selector; get360ReportComments
     * instead takes one distribution and responder types.
     */
    Page<ResponseAnswer> getResponseAnsComments(Long companyId, List<Long> distIds, List<Long> userIds, Integer searchBy, Integer viewFor, Long fieldId, Pageable pageable);

    Page<ResponseAnswer> get360ReportComments(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderType, Long fieldId, Pageable pageable);

    /**
     * Takes only the company id, so it is not limited to one response or form.
     */
    List<ResponseAnswer> getDuplicateResponseAnswers(Long companyId);

    List<ResponseAnswer> findResponseAnswers(Long companyId, Long responseId, Long responseBy, Long fieldId, Long objectiveId, ResponseAnswerConverterConfig responseAnswerConverterConfig);

    void deleteAnswerById(Long companyId, Long id);
}
