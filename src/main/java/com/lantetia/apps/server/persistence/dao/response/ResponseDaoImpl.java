/*
 * Stores form responses, each responder's answers, response shares, section scores and their
 * nested group scores through Active Objects, and reads them back as value objects via the
 * converter classes. Writes start at createResponse, which either inserts a new response row or
 * passes the request to updateResponse when the distribution user already has one. Both paths use
 * createResponseAnswer and createOrUpdateSectionScores, and the latter calls
 * createOrUpdateGroupScores for each section. The report reads use raw JDBC inside a
 * TransactionalExecutor in two steps. A first query collects the ids of responses whose
 * distribution users match the filters, and a second query loads answers for those ids, with an
 * optional count and page. Column names are written as lower-case literals and upper-cased where
 * they are used.
 */
package com.lantetia.apps.server.persistence.dao.response;

import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.persistence.dao.response.ResponseDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.server.converter.ResponseAnswerConverter;
import com.lantetia.apps.server.converter.ResponseConverter;
import com.lantetia.apps.server.converter.ResponseShareConverter;
import com.lantetia.apps.server.converter.SectionScoreConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ResponseAnswerBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.response.GroupScoreEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.response.SectionScoreEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Active Objects implementation of ResponseDao.
 */
@Component
public class ResponseDaoImpl implements ResponseDao<Response> {

    /**
     * Instance logger used by the JDBC report methods to record exceptions caught inside their
     * connection callbacks; those methods return what they have collected instead of rethrowing.
     */
    Logger logger =  LoggerFactory.getLogger(ResponseDaoImpl.class);

    /**
     * Used by every entity lookup, create, save and delete, and passed to JdbcQuery and DaoHelper
     * so they can build SQL for the same store.
     */
    private final ActiveObjects ao;
    /**
     * Passed to AOUtils so create and modify audit data can be written on response rows.
     */
    private final AuthenticationContext authContext;
    /**
     * Produces the executors whose connection callbacks run the hand-built JDBC queries.
     */
    private final TransactionalExecutorFactory executorFactory;
    /**
     * Joined into ON and WHERE fragments to compare a column with one on the answer table aliased
     * "ra".
     */
    private static final String EQUALS_RA = " = ra.";
    /**
     * Joined into WHERE fragments to compare an answer column with one on the distribution-user
     * table aliased "du".
     */
    private static final String EQUALS_DU = " = du.";
    /**
     * Default Implementation
     * @param authenticationContext
     * @param ao
     * @param executorFactory
     */
    @Inject
    public ResponseDaoImpl(@ComponentImport ActiveObjects ao,AuthenticationContext authenticationContext,TransactionalExecutorFactory executorFactory) {
         // checkNotNull fails at construction with a NullPointerException if ao is missing. The
         // other two dependencies are stored as given.
         this.ao = Preconditions.checkNotNull(ao);
         this.authContext = authenticationContext;
         this.executorFactory = executorFactory;
    }

    /**
     * updates response.
     * @param companyId
     * @param response
     * @return
     */
    @Override
    public Response updateResponse(Long companyId, Response response) {
        /**
         * Response Update -> Objective Based
         */
            ResponseEntity resEntity = ao.get(ResponseEntity.class, response.getId());
            // When no response row has the incoming id, nothing is written and the incoming object
            // is returned as it came in.
            if (null != resEntity) {
                // The status is overwritten only when one is supplied. A null status keeps the
                // stored value.
                if(null!= response.getStatus()){
                    resEntity.setStatus(response.getStatus());
                }
                // Each incoming answer is matched on response id, responder, field and objective.
                // The objective comes from the field when the field has one, and otherwise from
                // the answer itself. createResponseAnswer applies the same rule, so rows it
                // creates are found here on a later update.
                if(null!= response.getResponseAnswers()) {
                    for (ResponseAnswer responseAnswer : response.getResponseAnswers()) {
                        // findAnswer returns the first row that matches. A null or non-positive
                        // objective id drops the objective term from the lookup, so an answer for
                        // any objective of that field and responder can match.
                        ResponseAnswerEntity answer = findAnswer(response.getId(), responseAnswer.getResponseBy(), responseAnswer.getField().getId(), responseAnswer.getField().getObjectiveId() != null ? responseAnswer.getField().getObjectiveId() : responseAnswer.getObjectiveId());
                        if (null == answer) {
                            /**
                             * Response Answer doesn't exists for the given Question.
                             * New question has been added in form.
                             * */
                            createResponseAnswer(responseAnswer, response.getId());
                        } else {
                            // Comment, value, responder and draft flag are copied as given, so a
                            // null in the incoming answer replaces the stored value. save() writes
                            // these setter changes to the row.
                            answer.setComment(responseAnswer.getComment());
                            answer.setValue(responseAnswer.getValue());
                            answer.setResponseBy(responseAnswer.getResponseBy());
                            answer.setIsDraft(responseAnswer.getIsDraft());
                            answer.save();
                        }
                    }
                }
                // Section scores are upserted under the stored row's id even when the request
                // carries no answers. Audit data for the modification is then set through AOUtils.
                createOrUpdateSectionScores(response.getSectionScores(), resEntity.getId());
                AOUtils.setAuditInfoOnModify(resEntity, authContext);
            }

        // The returned object is the one passed in. It is not re-read from the store, so ids of
        // answers created above do not appear on it.
        return response;
    }

    /**
     *
     * @param responseId
     * @param responseBy
     * @param fieldId
     * @param objectiveId
     * @return
     */
    private ResponseAnswerEntity[] findAnswers(Long responseId, Long responseBy, Long fieldId, Long objectiveId) {
        // Builds the WHERE text and its parameter list together, so each placeholder lines up with
        // its value. For example, (5, 7, 9, null) gives "RESPONSE_ID = ? AND RESPONSE_BY = ? AND
        // FIELD_ID = ?" with parameters [5, 7, 9].
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        qStr.append("response_id".toUpperCase()).append(" = ? ");
        params.add(responseId);
        qStr.append(" AND ");
        qStr.append("response_by".toUpperCase()).append(" = ? ");
        params.add(responseBy);
        qStr.append(" AND ");
        qStr.append("field_id".toUpperCase()).append(" = ? ");
        params.add(fieldId);
        // The objective term is added only for a positive id. With null, 0 or a negative value,
        // answers with any objective match. With 3, the clause gains "AND OBJECTIVE_ID = ?" and
        // the parameters become [5, 7, 9, 3].
        if(null!=objectiveId && objectiveId>0){
            qStr.append(" AND ");
            qStr.append("objective_id".toUpperCase()).append(" = ? ");
            params.add(objectiveId);
        }
        // params.toArray() passes the values in the same order the placeholders were appended.
        Query query  = Query.select().where(qStr.toString(), params.toArray());
        return ao.find(ResponseAnswerEntity.class, query);

    }

    /**
     *
     * @param responseId
     * @param responseBy
     * @param fieldId
     * @param objectiveId
     * @return
     */
    private ResponseAnswerEntity findAnswer(Long responseId, Long responseBy, Long fieldId, Long objectiveId) {
        // There is no ORDER BY in the query, so when several rows share the key, the database
        // decides which one comes first. An empty result gives null.
        ResponseAnswerEntity[] entities = findAnswers(responseId, responseBy, fieldId, objectiveId);
        return null != entities && entities.length>0 ? entities[0]:null;
    }

    /**
     * updates response sharing.
     * @param companyId
     * @param responseShares
     * @param responseId
     */
    @Override
    public void updateResponseSharing(Long companyId, List<ResponseShare> responseShares, Long responseId) {
        // When the response id is unknown, the method does nothing. Otherwise it changes the
        // stored shares so they match the given list, touching only the differences.
        ResponseEntity res = ao.get(ResponseEntity.class, responseId);
        if (null != res) {
            Query q = Query.select().where("response_id".toUpperCase()+" = ?",responseId);
            // Loads the current share rows for the response. Their user ids become the old list
            // used for the comparison.
            ResponseShareEntity[] oldArray = ao.find(ResponseShareEntity.class,q);
            List<Long> oldList = new ArrayList<Long>();
            for(ResponseShareEntity entity: oldArray){
                oldList.add(entity.getUser().getId());
            }
            // The copy is reduced instead of oldList itself because oldList is still needed
            // unchanged when working out the ids to add.
            List<Long> oldListCopy = new ArrayList<Long>();
            oldListCopy.addAll(oldList);
            // A null share list counts as empty, so every existing share of the response is
            // removed. For example, with old users [1, 2, 3] and new users [2, 3, 4], the removals
            // are [1] and the additions are [4].
            List<Long> newList = null != responseShares?responseShares.stream().map(x->x.getUser().getId()).collect(Collectors.toList()):new ArrayList<Long>();
            oldListCopy.removeAll(newList);
            List<Long> idsToBeRemoved = oldListCopy;
            newList.removeAll(idsToBeRemoved);
            newList.removeAll(oldList);
            List<Long> idsToBeAdded = newList;
            // Every row for that user and response is deleted, so several rows for one user are
            // removed together.
            idsToBeRemoved.forEach( (userId) -> {
                Query qu = Query.select().where(new StringBuilder("user_id".toUpperCase()).append(" = ? ").append(" AND ").append("response_id".toUpperCase()).append(" = ? ").toString(), userId, responseId);
                ResponseShareEntity[] entities = ao.find(ResponseShareEntity.class,qu);
                if(null!=entities && entities.length>0){
                    ao.delete(entities);
                }
            });

            // One share row is created for each user id that was not shared before.
            for(Long userId: idsToBeAdded){
                ao.create(ResponseShareEntity.class,
                        new DBParam("response_id".toUpperCase(),responseId),
                        new DBParam("user_id".toUpperCase(),userId)
                );
            }

        }
    }

    /**
     *
     * @param companyId
     * @param responseShare
     */
    @Override
    public void addResponseShare(Long companyId, ResponseShare responseShare) {
        // Counts rows for this response and user pair. A new row is inserted only when the count
        // is 0, so a second call with the same pair adds nothing.
        Query q = Query.select().where("response_id".toUpperCase()+" = ?  AND "+"user_id".toUpperCase()+" = ? ", responseShare.getResponse().getId(),responseShare.getUser().getId());
        Integer count = ao.count(ResponseShareEntity.class,q);
        if(count==0) {
            ao.create(ResponseShareEntity.class,
                    new DBParam("response_id".toUpperCase(), responseShare.getResponse().getId()),
                    new DBParam("user_id".toUpperCase(), responseShare.getUser().getId())
            );
        }
    }

    /**
     * Create/Update the Response. If exists then update it.
     * @param companyId
     * @param response
     * @return
     */
    @Override
    public synchronized Response createResponse(Long companyId, Response response) {
        // synchronized plus this lookup keep a single response per distribution user within this
        // instance. If one exists, the request is passed to updateResponse for that row.
        Response existingRes = getResponse(null, response.getDistributionUser().getId(), null, null,null,null);
        if(null!= existingRes){
            // Goes through updateResponse on the existing row, whose id is set on the incoming
            // object.
            response.setId(existingRes.getId());
            return updateResponse(null, response);
        }
        // A new row starts with status, form and distribution user. Audit data for the creation is
        // set right after the insert.
        ResponseEntity entity =
                ao.create(ResponseEntity.class,
                        new DBParam("status".toUpperCase(), response.getStatus()),
                        new DBParam("form_id".toUpperCase(), response.getForm().getId()),
                        new DBParam("distribution_user_id".toUpperCase(), response.getDistributionUser().getId())
                );
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        // Each answer is inserted against the new response id. A null answer list inserts none.
        if(null!=response.getResponseAnswers()) {
            for (ResponseAnswer answer : response.getResponseAnswers()) {
                createResponseAnswer(answer, entity.getId());
            }
        }
        // Section scores and their group scores are stored under the new response id.
        createOrUpdateSectionScores(response.getSectionScores(),entity.getId());
        // The generated id is written onto the incoming object, which is also the return value.
        response.setId(entity.getId());
        return response;
    }

    /**
     *
     * @param sectionScores
     * @param responseId
     */
    private void createOrUpdateSectionScores(List<SectionScore> sectionScores, Long responseId) {
        // A null list does nothing, and null entries in the list are skipped. The parent response
        // is loaded once and reattached to every updated section score.
        if(null!=sectionScores){
            ResponseEntity response = ao.get(ResponseEntity.class,responseId);
            for(SectionScore sectionScore: sectionScores){
                if(null!=sectionScore){
                      // Matches on response id and section id. The first match is updated in
                      // place. When there is no match, a new row is created with the score,
                      // section id and response id.
                      Query q = Query.select().where("response_id".toUpperCase()+" = ? AND "+"sectionid".toUpperCase()+" = ? ",responseId,sectionScore.getSectionId());
                      SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class,q);
                      SectionScoreEntity entity = null;
                      if(null!=entities && entities.length>0){
                          entity = entities[0];
                          entity.setResponse(response);
                          entity.setSectionId(sectionScore.getSectionId());
                          entity.setScore(sectionScore.getScore());
                          entity.save();
                      }else{
                          entity = ao.create(SectionScoreEntity.class, new DBParam("score".toUpperCase(), sectionScore.getScore()), new DBParam("sectionid".toUpperCase(), sectionScore.getSectionId()), new DBParam("response_id".toUpperCase(), responseId));
                      }
                    // Group scores are upserted under this section score's id, whether the row was
                    // just found or just created.
                    createOrUpdateGroupScores(sectionScore.getGroupScores(),entity.getId());
                }
            }
        }
    }

    /**
     * Find Sections Score for the given Response/SectionId
     * @param companyId
     * @param responseId
     * @param sectionId
     * @return
     */
    @Override
    public SectionScore getSectionScore(Long companyId,Long responseId, Integer sectionId) {
        // Returns the first section score for the response and section, converted through
        // FormTransformUtils, or null when none exists.
        Query q = Query.select().where("response_id".toUpperCase()+" = ? AND "+"sectionid".toUpperCase()+" = ? ",responseId,sectionId);
        SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class,q);
        return null!=entities && entities.length>0?FormTransformUtils.toSectionScoreImpl(entities[0]):null;
    }

    /**
     * Returns all section scores of a response through SectionScoreConverter. It gives null, not
     * an empty list, when there are none, so the response's section scores are set to null in that
     * case.
     */
    private List<SectionScore> getSectionScore(Long responseId, SectionScoreConverterConfig sectionScoreConverterConfig) {
        Query q = Query.select().where( "response_id".toUpperCase() + " = ? ", responseId);
        SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class, q);
        return null!=entities && entities.length>0?SectionScoreConverter.secScoreEntCollToVo(entities,sectionScoreConverterConfig):null;
    }

    /**
     * Create/Modify all the group scores
     * @param groupScores
     * @param sectionScoreId
     */
    private void createOrUpdateGroupScores(List<GroupScore> groupScores, Long sectionScoreId) {
        // The section score is loaded before the null check on groupScores. It supplies the id for
        // each lookup and is reattached on updates.
        SectionScoreEntity score = ao.get(SectionScoreEntity.class,sectionScoreId);
        if(null!=groupScores) {

            for (GroupScore groupScore : groupScores) {
                // Matches on section score id and group id. A hit is updated and saved, and a miss
                // creates a new row with score, group id and section score id.
                GroupScoreEntity entity = getGroupScore(score.getId(),groupScore.getGroupId());
                if(null==entity) {
                    entity = ao.create(GroupScoreEntity.class, new DBParam("score".toUpperCase(), groupScore.getScore()), new DBParam("groupid".toUpperCase(), groupScore.getGroupId()), new DBParam("section_score_id".toUpperCase(), sectionScoreId));
                } else{
                    entity.setGroupId(groupScore.getGroupId());
                    entity.setScore(groupScore.getScore());
                    entity.setSectionScore(score);
                    entity.save();
                }
            }
        }
    }

    /**
     * return GroupScore for the given sectionScoreId and GroupId
     * @param sectionScoreId
     * @param groupId
     * @return
     */
    private GroupScoreEntity getGroupScore(Long sectionScoreId,Integer groupId){
        // The placeholders are in the order group id, then section score id, and the arguments
        // follow that same order. Returns the first match or null.
        Query q =  Query.select().where("groupid".toUpperCase()+" = ? AND "+"section_score_id".toUpperCase()+" = ? ",groupId,sectionScoreId);
        GroupScoreEntity[] entities = ao.find(GroupScoreEntity.class,q);
        return null!=entities && entities.length > 0?entities[0]:null;
    }

    /**
     *  Create Response Answer.
     * @param responseAnswer
     * @return
     */
    private ResponseAnswer createResponseAnswer(ResponseAnswer responseAnswer, Long responseId) {

        // The objective id falls back from the field to the answer, exactly as in updateResponse,
        // so later lookups find this row. The converted result is returned, though both callers
        // here ignore it.
        ResponseAnswerEntity entity = ao.create(ResponseAnswerEntity.class,
                new DBParam("comment".toUpperCase(), responseAnswer.getComment()),
                new DBParam("field_id".toUpperCase(), responseAnswer.getField().getId()),
                new DBParam("objective_id".toUpperCase(), responseAnswer.getField().getObjectiveId() != null ? responseAnswer.getField().getObjectiveId() : responseAnswer.getObjectiveId()),
                new DBParam("response_by".toUpperCase(), responseAnswer.getResponseBy()),
                new DBParam("response_id".toUpperCase(), responseId),
                new DBParam("value".toUpperCase(), responseAnswer.getValue()),
                new DBParam("is_draft".toUpperCase(), responseAnswer.getIsDraft()));
        return FormTransformUtils.toResponseAnswerImpl(entity);
    }

    /**
     * Fetch Response for the given distribution user
     * @param companyId
     * @param distUserId
     * @return
     */
    @Override
    public Response getResponse(Long companyId, Long distUserId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig, ResponseConverterConfig responseConverterConfig) {
        Response response = null;
        // Uses the first response row for the distribution user. The query has no ORDER BY, so if
        // there are several rows, the database decides which one is first.
        Query q = Query.select().where( "distribution_user_id".toUpperCase()+" = ?", distUserId);
        ResponseEntity[] entities = ao.find(ResponseEntity.class, q);
        if (null != entities && entities.length > 0) {
           // Each non-null config causes that part to be loaded: answers, shares and section
           // scores. A null config leaves that part as the base conversion produced it.
           // createResponse passes null for all of these, so it only needs the id.
           response = ResponseConverter.responseEntityToVo(entities[0],responseConverterConfig);
           if(null!=responseAnswerConverterConfig)
             response.setResponseAnswers(getResponseAnswers(companyId,response.getId(),responseAnswerConverterConfig));
           if(null!= responseShareConverterConfig)
             response.setResponseShares(getResponseShares(companyId,response.getId(),responseShareConverterConfig));
           if(null!=sectionScoreConverterConfig)
               response.setSectionScores(getSectionScore(response.getId(),sectionScoreConverterConfig));
            return response;
        }
        // Null when the distribution user has no response.
        return response;
    }

    /**
     * Older variant that converts through FormTransformUtils instead of a converter config. It
     * returns null rather than an empty list when the response has no answers.
     */
    @Override
    @Deprecated
    public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId){
        Query q = Query.select().where( "response_id".toUpperCase() + " = ? ", responseId);
        ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
        return null!=entities && entities.length>0?FormTransformUtils.toResponseAnsImplCollection(entities):null;
    }
    /**
     * Fetch Response Answers
     * @param companyId
     * @param responseId
     * @return
     */
    @Override
    public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig){
        // Converts every answer of the response with the given config. It returns null, not an
        // empty list, when there are none.
        Query q = Query.select().where( "response_id".toUpperCase() + " = ? ", responseId);
        ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
        return null!=entities && entities.length>0?ResponseAnswerConverter.responseAnwEntityCollToVo(entities,responseAnswerConverterConfig):null;
    }

    /**
     * Returns a list of response answers for the given user.
     * @param companyId
     * @param responseId
     * @param responseBy
     * @return
     */
    @Override
    public  List<ResponseAnswer> getResponseAnswersByUser(Long companyId,Long responseId, Long responseBy, ResponseAnswerConverterConfig responseAnswerConverterConfig){
        // Unlike getResponseAnswers, this returns an empty list when the responder has no answers
        // for the response.
        Query q = Query.select().where("response_id".toUpperCase() + " = ? AND " + "response_by".toUpperCase() + " = ? ", responseId, responseBy);
        ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
        return null!=entities && entities.length>0?ResponseAnswerConverter.responseAnwEntityCollToVo(entities,responseAnswerConverterConfig):Collections.emptyList();
    }

    /**
     * Returns the shares of the given response.
     * @param companyId
     * @param responseId
     * @return
     */
    @Override
    public List<ResponseShare> getResponseShares(Long companyId, Long responseId, ResponseShareConverterConfig responseShareConverterConfig){
        // Returns a new, modifiable empty list when the response has no shares.
        Query q = Query.select().where("response_id".toUpperCase() + " = ? ", responseId);
        ResponseShareEntity[] entities = ao.find(ResponseShareEntity.class, q);
        return null!=entities && entities.length>0?ResponseShareConverter.responseShareEntityCollToVo(entities,responseShareConverterConfig):new ArrayList<>();
    }

    /**
     * Returns the ResponseAnswer for the given response/field/user.
     * @param companyId
     * @param responseId
     * @param fieldId
     * @param userId
     * @return
     */
    @Override
    public ResponseAnswer findResponseAnswer(Long companyId,Long responseId, Long fieldId, Long userId) {
        // Matches any objective, so for objective-based fields the first of several matching rows
        // is converted, using a default config.
        Query q = Query.select().where("response_id".toUpperCase() + " = ? AND " + "field_id".toUpperCase() + " = ? AND " + "response_by".toUpperCase() + " = ? ", responseId, fieldId, userId);
        ResponseAnswerEntity[] entity = ao.find(ResponseAnswerEntity.class, q);
        return null!=entity && entity.length>0? ResponseAnswerConverter.resAnwEntToVo(entity[0],new ResponseAnswerConverterConfig()):null;
    }

    /**
     * Return the ResponseAnswer object for the given response/field/objective/responseBy
     * @param companyId
     * @param responseId
     * @param fieldId
     * @param objectiveId
     * @param userId
     * @return
     */
    @Override
    public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long objectiveId, Long userId) {
        // All four terms are always present, unlike in findAnswers. With a null objectiveId the
        // SQL comparison "= NULL" is never true, so the result is null.
        StringBuilder qStr = new StringBuilder();
        qStr.append("response_id".toUpperCase()).append(" = ? ");
        qStr.append(" AND ");
        qStr.append("field_id".toUpperCase()).append(" = ? ");
        qStr.append(" AND ");
        qStr.append("response_by".toUpperCase()).append(" = ? ");
        qStr.append(" AND ");
        qStr.append("objective_id".toUpperCase()).append(" = ? ");
        // Arguments follow the placeholder order (response, field, responder, objective), which
        // differs from the order of the method's parameters.
        Query q = Query.select().where(qStr.toString(), responseId, fieldId, userId, objectiveId);
        ResponseAnswerEntity[] entity = ao.find(ResponseAnswerEntity.class, q);
        return null!=entity && entity.length>0? FormTransformUtils.toResponseAnswerImpl(entity[0]):null;
    }


    /**
     * Find the Response object for the given responseID
     * @param companyId
     * @param responseId
     * @return
     */
    @Override
    public Response getFormResponse(Long companyId,Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig,ResponseConverterConfig responseConverterConfig){
        Response response = null;
        // Looks up the response by primary key. The optional parts are loaded exactly as in
        // getResponse, and the result is null when the id is unknown.
        ResponseEntity resImpl = ao.get(ResponseEntity.class, responseId);
        if(null!=resImpl) {
            response = ResponseConverter.responseEntityToVo(resImpl,responseConverterConfig);
            if(null!=responseAnswerConverterConfig)
                response.setResponseAnswers(getResponseAnswers(companyId,response.getId(),responseAnswerConverterConfig));
            if(null!= responseShareConverterConfig)
                response.setResponseShares(getResponseShares(companyId,response.getId(),responseShareConverterConfig));
            if(null!=sectionScoreConverterConfig)
                response.setSectionScores(getSectionScore(response.getId(),sectionScoreConverterConfig));

        }
        return response;
    }

    /**
     * returns the GroupScore for the given response,section Id and group Id
     * @param companyId
     * @param groupId
     * @param sectionId
     * @param responseId
     * @return
     */
    @Override
    public double getGroupScore(Long companyId, int groupId, int sectionId, long responseId) {
        // Two lookups. The first finds the section score for the response and section, and the
        // second finds the group score under that section score's id.
        Query sectionQuery = Query.select().where("response_id".toUpperCase() + " = ? AND " + "sectionid".toUpperCase() + " = ?", responseId, sectionId);
        SectionScoreEntity[] sectionEntities = ao.find(SectionScoreEntity.class, sectionQuery);
        if(null!=sectionEntities && sectionEntities.length>0){
            Query groupQuery = Query.select().where("section_score_id".toUpperCase() + " = ? AND "+"groupid".toUpperCase() + " = ?", sectionEntities[0].getId(),groupId);
            GroupScoreEntity[] groupEntity = ao.find(GroupScoreEntity.class, groupQuery);
            if(null!=groupEntity && groupEntity.length>0)
                  return groupEntity[0].getScore();
        }
        // Returns 0 when the section score or the group score is missing, which cannot be told
        // apart from a stored score of 0.
        return 0;
    }

    /**
     *  find all the users with whom this form has been shared.
     * @param companyId
     * @param responseId
     * @return
     */
    @Override
    public List<User> findAllSharedUsers(Long companyId, Long responseId) {
        Query q = Query.select().where( "response_id".toUpperCase() + " = ? ", responseId);
        List<UserEntity> list = new ArrayList<>();
        // Collects the user of each share row for the response.
        for (ResponseShareEntity entity : ao.find(ResponseShareEntity.class, q)) list.add(entity.getUser());
        UserEntity[] arr = new UserEntity[list.size()];
        arr = list.toArray(arr);
        // The users are converted into a set, so two share rows for the same user give one entry
        // if their User values are equal. The list order follows the set's iteration order.
        Set<User> s = UserConverter.userEntityArrayToUserSet(arr, new UserConverterConfig());
        return new LinkedList<>(s);
    }

    /**
     * ansClause comes from the caller already holding the condition that links the responder to a
     * distribution-user column. This method adds the user and response-id filters and then runs
     * the answer query.
     */
    private List<? extends ResponseAnswer> getAnswers(Long distId, List<Long> userIds, Integer searchBy, StringBuilder ansClause) {
        // Finds the completed responses of the distribution, filtered by the same user ids and
        // searchBy rule.
        ResponseEntity[] entities = findUserResponse(distId, userIds, searchBy);
        List<Object> ansParams = new ArrayList<Object>();
        if(CollectionUtils.isNotEmpty(userIds)){
            ansClause.append(" AND ");
            // A null searchBy counts as 1, as in appendCondition. Any other value outside 1 to 3
            // still appends the placeholders without a column; findUserResponse does the same.
            if(searchBy==null || searchBy.equals(1)){
                ansClause.append("du.").append("user_id".toUpperCase()).append(" IN ( ");
            }else if(searchBy!=null && searchBy.equals(2)){
                ansClause.append("du.").append("reviewer_id".toUpperCase()).append(" IN ( ");
            }else if(searchBy!=null && searchBy.equals(3)){
                ansClause.append("du.").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
            }
            // Adds one "?" for each user id, joined with commas. For example, ids [4, 8] give "?,
            // ?" with parameters 4 and 8.
            ansClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))));
            ansParams.addAll(userIds);
            ansClause.append(") ");
        }
        List<ResponseAnswerEntity> ansEntities = new ArrayList<>();
        // When no completed response matched, no answer query runs and an empty list is returned.
        if(entities.length > 0){
            ansClause.append(" AND ");
            // Limits the answers to the response ids found above. For example, entities 11 and 12
            // give "rs.ID IN (?,?)" and add 11 and 12 to the parameters.
            ansClause.append("rs.").append("id".toUpperCase()).append(" IN (");
            for(int i=0;i<entities.length;i++){
                ansClause.append("?");
                ansParams.add(entities[i].getId());
                if(i<entities.length-1){
                    ansClause.append(",");
                }
            }
            ansClause.append(") ");

            // Joins answer to response to distribution user, so the "ra.", "rs." and "du."
            // prefixes in the clause refer to real tables.
            Query responseQuery = Query.select()
                    .alias(ResponseAnswerEntity.class, "ra")
                    .alias(ResponseEntity.class, "rs")
                    .join(ResponseEntity.class, "rs."+"id".toUpperCase() + EQUALS_RA+"response_id".toUpperCase())
                    .alias(DistributionUserEntity.class, "du")
                    .join(DistributionUserEntity.class, "rs." + "distribution_user_id".toUpperCase() + " = du."+"id".toUpperCase());
            responseQuery.where(ansClause.toString(), ansParams.toArray());
            ansEntities.addAll(Arrays.asList(ao.find(ResponseAnswerEntity.class, responseQuery)));
        }
        // The converted answers pass through a HashSet, so answers that are equal as values are
        // merged, and the returned order is not the query order.
        Set<ResponseAnswer> uniqueAnswers = new HashSet<>();
        ResponseAnswerConverterConfig resAnswerConfig = new ResponseAnswerConverterConfig();
        // The converter gets a field config, so each answer's field is converted along with it.
        resAnswerConfig.setFieldConverterConfig(new FieldConverterConfig());
        for(ResponseAnswerEntity entity : ansEntities){
            uniqueAnswers.add(ResponseAnswerConverter.resAnwEntToVo(entity,resAnswerConfig));
        }
        return new ArrayList<>(uniqueAnswers);
    }

    /**
     *
     * @param companyId
     * @param distId
     * @param userIds
     * @param searchBy
     * @return
     */
    @Override
    public List<? extends ResponseAnswer> getUserResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {
        StringBuilder ansClause = new StringBuilder();
        // Keeps only answers written by the distribution user's own user. The column name is
        // passed through DaoHelper.quote before being added to the clause.
        ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("user_id".toUpperCase(), ao));
        return getAnswers(distId, userIds, searchBy, ansClause);
    }


    /**
     *
     * @param companyId
     * @param distId
     * @param userIds
     * @param searchBy
     * @return
     */
    @Override
    public List<? extends ResponseAnswer> getReviewerResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {
        StringBuilder ansClause = new StringBuilder();
        // Keeps only answers written by the distribution user's reviewer.
        ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("reviewer_id".toUpperCase(), ao));
        return getAnswers(distId, userIds, searchBy, ansClause);
    }

    /**
     *
     * @param companyId
     * @param distId
     * @param userIds
     * @param searchBy
     * @return
     */
    @Override
    public List<? extends ResponseAnswer> getHrResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {
        StringBuilder ansClause = new StringBuilder();
        // Keeps only answers written by the distribution user's HR responder.
        ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("hr_response_by_id".toUpperCase(), ao));
        return getAnswers(distId, userIds, searchBy, ansClause);
    }

    private ResponseEntity[] findUserResponse(Long distId, List<Long> userIds, Integer searchBy) {
        StringBuilder whereClause = new StringBuilder();
        // The distribution id and the completed status always filter the result. The user filter
        // is added only when user ids are given.
        whereClause.append("du." + "distribution_id".toUpperCase() + " = ?");
        List<Object> params = new ArrayList<>();
        params.add(distId);
        // A null or empty user list adds no user filter. A null searchBy is treated as 1, the
        // distribution user's own user id.
        if(CollectionUtils.isNotEmpty(userIds)){
            if(searchBy==null || searchBy.equals(1)){
                whereClause.append(" AND du."+"user_id".toUpperCase()+" IN ( ");
            }else if(searchBy!=null && searchBy.equals(2)){
                whereClause.append(" AND du."+"reviewer_id".toUpperCase()+" IN ( ");
            }else if(searchBy!=null && searchBy.equals(3)){
                whereClause.append(" AND du."+"hr_response_by_id".toUpperCase()+" IN ( ");
            }
            for(int i=0;i<userIds.size();i++){
                whereClause.append("?");
                params.add(userIds.get(i));
                if(i<userIds.size()-1){
                    whereClause.append(",");
                }
            }
            whereClause.append(") ");
        }
        // Only distribution users with the completed response status count.
        whereClause.append(" AND du."+"status".toUpperCase()+" = ? ");
        params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());
        Query responseQuery = Query.select()
                .alias(ResponseEntity.class, "rs")
                .alias(DistributionUserEntity.class, "du")
                .join(DistributionUserEntity.class,"rs."+ "distribution_user_id".toUpperCase() + " = du."+"id".toUpperCase())
                .where(whereClause.toString(), params.toArray());
        return ao.find(ResponseEntity.class, responseQuery);
    }

    @Override
    public List<? extends ResponseAnswer> getReviewer360Answers(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderTypes) {

        // Creates a read-only executor that does not require a new transaction. The callback gets
        // the connection it uses for both queries.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(new ConnectionCallback<List<? extends ResponseAnswer>>() {
            // A field of the anonymous callback. It is filled during execute and returned from it,
            // including after a caught failure.
            List<ResponseAnswer> answerList = new ArrayList();
            @Override
            public List<? extends ResponseAnswer> execute(Connection connection) {
                try {
                    StringBuilder whereClause = new StringBuilder();
                    List params = new ArrayList();
    
                    // distribution id and status
                    whereClause.append("du."+"distribution_id".toUpperCase() + " = ? AND du."+"status".toUpperCase()+" IN (");
                    params.add(distId);
    
                    // Holds a single status, so the IN list gets one placeholder. Adding statuses
                    // here would widen the filter without other changes.
                    List<Integer> statusIds = new ArrayList<>();
                    statusIds.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());
                    String statusHolder = Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?")));
                    whereClause.append(statusHolder).append(") ");
                    params.addAll(statusIds);
    
                    // responder types
                    whereClause.append(" AND du."+"responder_type".toUpperCase()+" IN ( ");
                    // Responder types and user ids are always added here, so both lists need at
                    // least one element for valid SQL. A failure is caught below, and the list
                    // collected so far is returned.
                    String reponderTypeHolder = Joiner.on(", ").join(Iterables.transform(responderTypes, Functions.constant("?")));
                    whereClause.append(reponderTypeHolder).append(") ");
                    params.addAll(responderTypes);
    
                    // user ids
                    whereClause.append(" AND du."+"user_id".toUpperCase()+" IN ( ");
                    String userHolder = Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?")));
                    whereClause.append(userHolder).append(") ");
                    params.addAll(userIds);
    
                    List<Long> responseIds = new ArrayList<>();
                    // run query
                    JdbcQuery responseSubQuery = new JdbcQuery(connection, ao,  "rs." + "id".toUpperCase(), false);
    
                    responseSubQuery.from(ResponseEntity.class)
                            .alias(ResponseEntity.class, "rs")
                            .join(DistributionUserEntity.class,"du."+"id".toUpperCase() + " = rs."+ "distribution_user_id".toUpperCase())
                            .alias(DistributionUserEntity.class, "du")
                            .where(whereClause.toString(), params.toArray());
    
                    String responsequery = responseSubQuery.getSql(ResponseEntity.class);
    
                    // Parameters and statement properties are set before execution, and result-set
                    // properties are set before reading. Column 1 of each row is a response id.
                    try(PreparedStatement stmt = connection.prepareStatement(responsequery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        responseSubQuery.setParameters(stmt);
                        responseSubQuery.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            responseSubQuery.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                responseIds.add(rs.getLong(1));
                            }
                        }
                    }
    
                    StringBuilder ansWhereClause = new StringBuilder();
                    List ansParams = new ArrayList();
    
                    // With no matching responses, the answer query is skipped and the empty list
                    // is returned.
                    if(!responseIds.isEmpty()){
                        ansWhereClause.append("response_id".toUpperCase() + " IN( ");
                        String responseHolder = Joiner.on(", ").join(Iterables.transform(responseIds, Functions.constant("?")));
                        ansWhereClause.append(responseHolder).append(")");
                        ansParams.addAll(responseIds);
                        // The selected columns are ResponseAnswerBuilder.FIELDS, which lets
                        // ResponseAnswerBuilder.build read each row.
                        JdbcQuery responseAnsQuery = new JdbcQuery(connection,ao, StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);
    
                        // Answers are limited only by the response ids. No condition on which
                        // responder wrote them is added, unlike in the comment methods.
                        responseAnsQuery.from(ResponseAnswerEntity.class)
                                .alias(ResponseAnswerEntity.class, "ra")
                                .join(ResponseEntity.class,"rs."+ "id".toUpperCase() + EQUALS_RA+"response_id".toUpperCase())
                                .alias(ResponseEntity.class,"rs")
                                .join(DistributionUserEntity.class,"du."+"id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                                .alias(DistributionUserEntity.class, "du")
                                .where(ansWhereClause.toString(),ansParams.toArray());
    
                        try ( PreparedStatement stmt = connection.prepareStatement(responseAnsQuery.getSql(ResponseAnswerEntity.class), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                            responseAnsQuery.setParameters(stmt);
                            responseAnsQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                responseAnsQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    ResponseAnswer ans = ResponseAnswerBuilder.build(rs);
                                    answerList.add(ans);
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // The exception is printed and not rethrown, so the caller receives whatever
                    // answers were read before it.
                    e.printStackTrace();
                }
                return answerList;
            }
        });
    }

    @Override
    public Page<ResponseAnswer> getResponseAnsComments(Long companyId, List<Long> distIds, List<Long> userIds, Integer searchBy, Integer viewFor, Long fieldId, Pageable pageable) {

        // The same read-only executor setup as the 360 answer query. The page is built inside the
        // connection callback.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            List<ResponseAnswer> answerList = new ArrayList<ResponseAnswer>();
            int total = 0;
            try {
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // One placeholder for each distribution id, so distIds needs at least one element.
                // The completed status is then added as a fixed filter.
                String distPlaceHolder = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
                whereClause.append("du.").append("distribution_id".toUpperCase()).append(" IN ( ").append(distPlaceHolder).append(")")
                        .append(" AND ").append("du.").append("status".toUpperCase()).append(" = ? ");
                params.addAll(distIds);
                params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

                if (CollectionUtils.isNotEmpty(userIds)) {
                    // appendCondition opens the IN list on the column chosen by searchBy. The
                    // placeholders and the closing parenthesis are added on the next lines.
                    appendCondition(whereClause, searchBy);
                    String userHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
                    whereClause.append(userHolder).append(") ");
                    params.addAll(userIds);
                }

                JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "rs." + "id".toUpperCase(), false);
                responseSubQuery.from(ResponseEntity.class)
                        .alias(ResponseEntity.class, "rs")
                        .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                        .alias(DistributionUserEntity.class, "du")
                        .where(whereClause.toString(), params.toArray());

                String responsequery = responseSubQuery.getSql(ResponseEntity.class);
                // Runs the response-id query on the same connection.
                List<Long> responseIds = getCommentResponseIds(connection, responseSubQuery, responsequery);

                if(CollectionUtils.isNotEmpty(responseIds)){
                    JdbcQuery responseAnsQuery = new JdbcQuery(connection, ao, StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);
                    StringBuilder ansWhereClause = new StringBuilder();
                    List<Object> ansParams = new ArrayList<>();

                    // The field filter comes first, so fieldId is the first parameter, followed by
                    // the response ids in placeholder order.
                    ansWhereClause.append("field_id".toUpperCase()).append(" = ? ").append(" AND ");
                    ansParams.add(fieldId);
                    ansWhereClause.append("response_id".toUpperCase()).append(" IN ( ");
                    String userHolder = String.join(", ", Iterables.transform(responseIds, Functions.constant("?")));
                    ansWhereClause.append(userHolder).append(")");
                    ansParams.addAll(responseIds);

                    // viewFor 1, 2 or 3 keeps answers written by the distribution user's own user,
                    // reviewer or HR responder. Any other value adds no responder condition, and a
                    // null throws on unboxing, which the catch below turns into an empty page.
                    switch(viewFor){
                        case 1: ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("user_id".toUpperCase())); break;
                        case 2: ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("reviewer_id".toUpperCase())); break;
                        case 3: ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("hr_response_by_id".toUpperCase())); break;
                        default : break;
                    }

                    responseAnsQuery.from(ResponseAnswerEntity.class)
                            .alias(ResponseAnswerEntity.class, "ra")
                            .join(ResponseEntity.class, "rs." + "id".toUpperCase() + EQUALS_RA + "response_id".toUpperCase())
                            .alias(ResponseEntity.class, "rs")
                            .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                            .alias(DistributionUserEntity.class, "du")
                            .where(ansWhereClause.toString(), ansParams.toArray());

                    // The count SQL is generated before limit and offset are set on the query, so
                    // it covers every matching answer and not just one page.
                    String countSql = responseAnsQuery.getSql(ResponseAnswerEntity.class, true);

                    // Spring's offset is page number times page size. For example, page 2 with
                    // size 20 gives offset 40 and limit 20.
                    responseAnsQuery.limit(pageable.getPageSize());
                    responseAnsQuery.offset((int) pageable.getOffset());
                    String sql = responseAnsQuery.getSql(ResponseAnswerEntity.class);

                    try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        // The count statement binds the same parameters as the page query because
                        // both come from one JdbcQuery.
                        responseAnsQuery.setParameters(stmtCount);
                        try (ResultSet rsCount = stmtCount.executeQuery()) {
                            total = rsCount.next() ? rsCount.getInt(1) : 0;
                        }
                        // The page query runs only when the count is positive. Otherwise the page
                        // is empty with a total of 0.
                        if(total>0) {
                            setCommentResults(answerList, sql, connection, responseAnsQuery);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getResponseAnsComments", e);
            }
            // After a caught failure, the page holds whatever was collected, and the total may
            // already be set from the count.
            return new PageImpl<ResponseAnswer>(answerList, pageable, total);
        });

    }

    /**
     * A null searchBy is treated as 1, like in getAnswers. Values other than 1, 2 and 3 append
     * nothing, leaving the caller's placeholders without the opening text.
     */
    private void appendCondition(StringBuilder whereClause, Integer searchBy) {
        if (searchBy == null || 1 == searchBy) {
            whereClause.append(" AND ").append("du.").append("user_id".toUpperCase()).append(" IN ( ");
        } else if (2 == searchBy) {
            whereClause.append(" AND ").append("du.").append("reviewer_id".toUpperCase()).append(" IN ( ");
        } else if (3 == searchBy) {
            whereClause.append(" AND ").append("du.").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
        }
    }

    @Override
    public Page<ResponseAnswer> get360ReportComments(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderType, Long fieldId, Pageable pageable){

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(conn -> {
            List<ResponseAnswer> answerList = new ArrayList<>();
            int total = 0;
            try {
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // Same two-step shape as getResponseAnsComments, but for a single distribution id.
                whereClause.append("du.").append("distribution_id".toUpperCase()).append(" = ? ")
                        .append(" AND ").append("du.").append("status".toUpperCase()).append(" = ? ");
                params.add(distId);
                params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

                // When user ids are given, the filter always uses the distribution user's own user
                // id column.
                if(CollectionUtils.isNotEmpty(userIds)){
                    whereClause.append(" AND ").append("du.").append("user_id".toUpperCase()).append(" IN ( ");
                    String userHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
                    whereClause.append(userHolder).append(") ");
                    params.addAll(userIds);
                }

                // Responder types are optional here. A null or empty list adds no filter, unlike
                // in getReviewer360Answers.
                if(CollectionUtils.isNotEmpty(responderType)){
                    whereClause.append(" AND ").append("du.").append("responder_type".toUpperCase()).append(" IN ( ");
                    String respnderHolder = String.join(", ", Iterables.transform(responderType, Functions.constant("?")));
                    whereClause.append(respnderHolder).append(") ");
                    params.addAll(responderType);
                }

                JdbcQuery responseSubQuery = new JdbcQuery(conn,ao, "rs." + "id".toUpperCase(), false);
                responseSubQuery.from(ResponseEntity.class)
                        .alias(ResponseEntity.class, "rs")
                        .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                        .alias(DistributionUserEntity.class, "du")
                        .where(whereClause.toString(), params.toArray());

                String responsequery = responseSubQuery.getSql(ResponseEntity.class);
                List<Long> responseIds = getCommentResponseIds(conn, responseSubQuery, responsequery);

                if(CollectionUtils.isNotEmpty(responseIds)){
                    StringBuilder ansWhereClause = new StringBuilder();
                    List<Object> ansParams = new ArrayList<>();

                    // The field filter comes first, so fieldId is the first parameter. No
                    // condition on who wrote the answer is added.
                    ansWhereClause.append("field_id".toUpperCase()).append(" = ? ").append(" AND ");
                    ansParams.add(fieldId);
                    ansWhereClause.append("response_id".toUpperCase()).append(" IN ( ");
                    String userHolder = String.join(", ", Iterables.transform(responseIds, Functions.constant("?")));
                    ansWhereClause.append(userHolder).append(")");
                    ansParams.addAll(responseIds);

                    JdbcQuery answerQuery = new JdbcQuery(conn,ao,StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);

                    answerQuery.from(ResponseAnswerEntity.class)
                            .alias(ResponseAnswerEntity.class,"ra")
                            .join(ResponseEntity.class, "rs." + "id".toUpperCase() + EQUALS_RA + "response_id".toUpperCase())
                            .alias(ResponseEntity.class, "rs")
                            .join(DistributionUserEntity.class,"du."+"id".toUpperCase()+" = rs."+"distribution_user_id".toUpperCase())
                            .alias(DistributionUserEntity.class,"du")
                            .where(ansWhereClause.toString(), ansParams.toArray());

                    // The count SQL is generated before offset and limit are applied, so the total
                    // covers all matching answers.
                    String countSql = answerQuery.getSql(ResponseAnswerEntity.class,true);
                    String sql;
                        // For example, page 1 with size 10 gives offset 10 and limit 10, which is
                        // the second set of ten answers.
                        answerQuery.offset((int) pageable.getOffset());
                        answerQuery.limit(pageable.getPageSize());

                        sql = answerQuery.getSql(ResponseAnswerEntity.class);

                        try(PreparedStatement stmtCnt = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                            answerQuery.setParameters(stmtCnt);
                            try(ResultSet rsCount = stmtCnt.executeQuery()){
                                total = rsCount.next() ? rsCount.getInt(1) : 0;
                            }

                            if(total>0){
                                setCommentResults(answerList, sql, conn, answerQuery);
                            }
                        }
                }
            } catch (Exception e) {
                logger.error("Error in get360ReportComments", e);
            }
            return new PageImpl<>(answerList, pageable, total);
        });
    }

    /**
     * Runs the prepared response-id query and reads column 1 of each row as a long. An
     * SQLException goes up to the caller's catch, which logs it.
     */
    private List<Long> getCommentResponseIds(Connection connection, JdbcQuery responseSubQuery, String responsequery) throws SQLException {
        List<Long> responseIds = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(responsequery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            responseSubQuery.setParameters(stmt);
            // Statement properties are set before execution, and result-set properties are set
            // before the rows are read, the same order used everywhere JdbcQuery is run.
            responseSubQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                responseSubQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    responseIds.add(rs.getLong(1));
                }
            }
        }
        return responseIds;
    }

    /**
     * Appends built answers to the caller's list, not a new one, so rows read before a failure
     * stay in the returned page.
     */
    private void setCommentResults(List<ResponseAnswer> answerList, String sql, Connection connection, JdbcQuery responseAnsQuery ) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            responseAnsQuery.setParameters(stmt);
            responseAnsQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                responseAnsQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    ResponseAnswer ans = ResponseAnswerBuilder.build(rs);
                    answerList.add(ans);
                }
            }
        }
    }

    @Override
    public List<ResponseAnswer> getDuplicateResponseAnswers(Long companyId) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute((connection) -> {
            List<ResponseAnswer> answers = new ArrayList<ResponseAnswer>();
            try {
                // These four columns form the key of an answer. Rows sharing all four values are
                // counted as duplicates.
                StringBuilder fields = new StringBuilder();
                fields.append("response_id".toUpperCase());
                fields.append(",").append("response_by".toUpperCase());
                fields.append(",").append("field_id".toUpperCase());
                fields.append(",").append("objective_id".toUpperCase());
                // A placeholder column name goes into the select list so JdbcQuery produces a
                // slot. That slot is then replaced in the SQL text with the COUNT expression.
                String dummyCountField = "DUMMY_COUNT_FIELD";
                JdbcQuery query = new JdbcQuery(connection, ao, new StringBuilder(fields).append(",").append(dummyCountField).toString(), false);
                // Groups by the key columns, so each result row is one key with its row count.
                query.group(fields.toString());
                StringBuilder countField = new StringBuilder();
                countField.append(" COUNT(").append(query.processId("id".toUpperCase())).append(")");
                // An empty condition with the single parameter 1. setParameters binds it to the
                // "?" of the HAVING clause added below, so only keys with more than one row are
                // returned.
                query.where("", 1);
                String sql = query.getSql(ResponseAnswerEntity.class);
                // The quoted placeholder name is replaced with COUNT(ID). replaceFirst treats its
                // first argument as a regular expression.
                sql = sql.replaceFirst(query.processId(dummyCountField), countField.toString());
                sql = sql + " HAVING " + countField + " > ? ";
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Builds each answer from the key columns of one duplicated group, not
                            // from a single full row.
                            ResponseAnswer ans = ResponseAnswerBuilder.buildForDuplicateAnswer(rs);
                            answers.add(ans);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getDuplicateResponseAnswers", e);
            }
            return answers;
        });

    }

    /**
     *
     *
     *Returns a list of response answer for the given responseId/fieldId and responseBy
     * @param companyId
     * @param responseId
     * @param responseBy
     * @param fieldId
     * @param objectiveId
     * @param responseAnswerConverterConfig
     * @return
     */
    @Override
    public List<ResponseAnswer> findResponseAnswers(Long companyId, Long responseId, Long responseBy, Long fieldId, Long objectiveId, ResponseAnswerConverterConfig responseAnswerConverterConfig) {
        // Applies the same rule as findAnswers, so a null or non-positive objective matches every
        // objective. The converter receives the array even when it is empty.
        ResponseAnswerEntity[] entities = findAnswers(responseId,responseBy,fieldId,objectiveId);
        return ResponseAnswerConverter.responseAnwEntityCollToVo(entities,responseAnswerConverterConfig);
    }

    @Override
    public void deleteAnswerById(Long companyId, Long id) {
        // Loads the answer by primary key and deletes that single row.
        ResponseAnswerEntity entity = ao.get(ResponseAnswerEntity.class, id);
        ao.delete(entity);
    }
}
