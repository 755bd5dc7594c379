/*
 * Persists and reads form responses through Active Objects: one response per distribution user,
 * its answers, section scores with nested group scores, and the users a response is shared with.
 * Writes are upserts keyed on natural columns: response, responder, field and objective for
 * answers; response and section for section scores; section score and group for group scores.
 * Repeated saves therefore change existing rows instead of adding new ones. Simple reads use
 * Active Objects queries and converters whose optional config objects decide which child lists get
 * loaded. Report queries over completed distribution users run raw JDBC inside a transactional
 * executor in two steps: first collect matching response ids, then fetch answers for those ids,
 * with a count and paging for the comment pages.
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
import net.java.ao.RawEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing the response DAO over three collaborators: Active Objects for
 * entity access, the authentication context used for audit fields, and the SAL executor factory
 * used for the raw JDBC report queries.
 */
@Component
public class ResponseDaoImpl implements ResponseDao<Response> {
  /**
   * Per-instance logger. The paged comment queries and the duplicate search log their caught
   * exceptions through it, while getReviewer360Answers prints the stack trace instead.
   */
  Logger logger = LoggerFactory.getLogger(ResponseDaoImpl.class);
  private final ActiveObjects ao;
  private final AuthenticationContext authContext;
  private final TransactionalExecutorFactory executorFactory;
  private static final String EQUALS_RA = " = ra.";

  /**
   * Suffix used to build join conditions of the form "ra.RESPONSE_BY = du.<column>" in the three
   * answer-by-role methods.
   */
  private static final String EQUALS_DU = " = du.";
  @Inject
  public ResponseDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext, TransactionalExecutorFactory executorFactory) {
    // Only ActiveObjects is null-checked here. A null authentication context or executor factory
    // is accepted and fails later, at first use.
    this.ao = Preconditions.checkNotNull(ao);
    this.authContext = authenticationContext;
    this.executorFactory = executorFactory;
  }
  
  /**
   * Applies the given response onto the stored row with the same id. If no row exists, nothing is
   * written and the argument is still returned, so callers cannot tell from the result whether an
   * update happened. Answers are upserted one by one: an existing answer with the same response,
   * responder, field and objective is overwritten in comment, value, responder and draft flag;
   * otherwise a new row is created. Section scores follow the same upsert pattern. The returned
   * object is the input, not a reloaded copy.
   */
  @Override
  public Response updateResponse(Long companyId, Response response) {

    ResponseEntity resEntity = ao.get(ResponseEntity.class, response.getId());

    if (resEntity != null) {
      //set the status only if it is passed in the object
      if (response.getStatus() != null) {
        resEntity.setStatus(response.getStatus());
      }
      // A null answer list leaves all stored answers untouched. Stored answers missing from a
      // non-null list are also kept, because this loop never deletes.
      if (response.getResponseAnswers() != null) {
        for (ResponseAnswer responseAnswer : response.getResponseAnswers()) {
          // The objective comes from the answer's field when the field has one, and from the
          // answer itself otherwise; createResponseAnswer uses the same rule, so the lookup key
          // and a newly stored row agree. A null or non-positive objective drops the objective
          // condition from the lookup, and the first matching row is taken.
          ResponseAnswerEntity answer = findAnswer(response.getId(), responseAnswer.getResponseBy(), responseAnswer.getField().getId(), (responseAnswer.getField().getObjectiveId() != null ? responseAnswer.getField().getObjectiveId() : responseAnswer.getObjectiveId()));
          if (answer == null) {
            createResponseAnswer(responseAnswer, response.getId());
          } else {
            answer.setComment(responseAnswer.getComment());
            answer.setValue(responseAnswer.getValue());
            answer.setResponseBy(responseAnswer.getResponseBy());
            answer.setIsDraft(responseAnswer.getIsDraft());
            answer.save();
          }
        }
      }
      // Runs whether or not answers were given. A null section score list makes it a no-op.
      createOrUpdateSectionScores(response.getSectionScores(), resEntity.getId());
      AOUtils.setAuditInfoOnModify(resEntity, authContext);
    }
    return response;
  }

  /**
   * Builds a parameterised where clause on the answer key columns: response, responder and field
   * are always compared, objective only when it is positive. For example, response 5, responder 7,
   * field 11 and objective 0 give "RESPONSE_ID = ? AND RESPONSE_BY = ? AND FIELD_ID = ?" with
   * params [5, 7, 11], so rows for every objective of that field match.
   */
  private ResponseAnswerEntity[] findAnswers(Long responseId, Long responseBy, Long fieldId, Long objectiveId) {

    StringBuilder qStr = new StringBuilder();
    List<Object> params = new ArrayList<>();

    qStr.append("response_id".toUpperCase())
            .append(" = ? ");
    params.add(responseId);
    qStr.append(" AND ")
            .append("response_by".toUpperCase())
            .append(" = ? ");
    params.add(responseBy);
    qStr.append(" AND ")
            .append("field_id".toUpperCase())
            .append(" = ? ");
    params.add(fieldId);

    if (objectiveId != null && objectiveId > 0) {
      qStr.append(" AND ")
              .append("objective_id".toUpperCase())
              .append(" = ? ");
      params.add(objectiveId);
    }

    // Each placeholder is appended together with its value, which keeps every ? paired with the
    // right entry in params.
    Query query = Query.select().where(qStr.toString(), params.toArray());
    return ao.find(ResponseAnswerEntity.class, query);
  }

  /**
   * Returns the first row found, or null when none match. Which row comes first among several is
   * the order the database returns.
   */
  private ResponseAnswerEntity findAnswer(Long responseId, Long responseBy, Long fieldId, Long objectiveId) {
    ResponseAnswerEntity[] entities = findAnswers(responseId, responseBy, fieldId, objectiveId);
    return (entities != null && entities.length > 0) ? entities[0] : null;
  }

  /**
   * Replaces the users the response is shared with by the given list.
   */
  @Override
  public void updateResponseSharing(Long companyId, List<ResponseShare> responseShares, Long responseId) {

    // The response must exist; for an unknown id the shares are left alone. The method works out
    // the difference between stored user ids and requested ones rather than deleting and
    // recreating everything, so unchanged shares keep their rows.
    ResponseEntity res = ao.get(ResponseEntity.class, responseId);
    if (res != null) {

      Query q = Query.select().where(
              "response_id".toUpperCase() + " = ?",
              responseId
      );
      //find the old entities
      ResponseShareEntity[] oldArray = ao.find(ResponseShareEntity.class, q);
      // User ids of the shares currently stored for this response.
      List<Long> oldList = new ArrayList<>();
      for (ResponseShareEntity entity : oldArray) {
        oldList.add(entity.getUser().getId());
      }

      //find the new entities
      List<Long> oldListCopy = new ArrayList<>();
      oldListCopy.addAll(oldList);
      // A null share list counts as an empty one, which removes every existing share of the
      // response.
      List<Long> newList = responseShares != null ? responseShares.stream().map(x -> x.getUser().getId()).collect(Collectors.toList()) : new ArrayList<>();
      //find the entities that needs to be deleted
      oldListCopy.removeAll(newList);
      // Worked example: stored [1, 2, 3] and requested [2, 4]. The copy minus requested gives [1,
      // 3] to remove; requested minus [1, 3] minus stored gives [4] to add; user 2 is untouched.
      // ArrayList.removeAll drops every occurrence of a value, not just one.
      List<Long> idsToBeRemoved = oldListCopy;
      //find the entities that needs to be added
      newList.removeAll(idsToBeRemoved);
      newList.removeAll(oldList);
      List<Long> idsToBeAdded = newList;

      //remove entities no longer needed
      idsToBeRemoved.forEach(
              userId -> {

                // Deletes by the (user, response) pair, so every row for that pair goes, including
                // repeated shares of the same user.
                Query qu = Query.select().where(
                        new StringBuilder("user_id".toUpperCase())
                        .append(" = ? ")
                        .append(" AND ")
                        .append("response_id".toUpperCase())
                        .append(" = ? ")
                        .toString(),
                        userId,
                        responseId
                );
                ResponseShareEntity[] entities = ao.find(ResponseShareEntity.class, qu);
                if (entities != null && entities.length > 0) {
                  ao.delete(entities);
                }
              });
      //create response shares for user 
      for (Long userId : idsToBeAdded) {

        // New share rows are written directly with their foreign key columns. Ids that were
        // already stored were taken out of the add list above, so this loop only inserts users not
        // yet shared.
        ao.create(ResponseShareEntity.class,
                new DBParam("response_id".toUpperCase(), responseId),
                new DBParam("user_id".toUpperCase(), userId));
      }
    }

  }

  /**
   * Shares the response with the user unless it is already shared.
   */
  @Override
  public void addResponseShare(Long companyId, ResponseShare responseShare) {

    // Counts rows for the (response, user) pair and inserts only when the count is zero, so each
    // call adds at most one row and none when a share already exists. Unlike
    // updateResponseSharing, it does not check that the response exists.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ?  AND " + "user_id".toUpperCase() + " = ? ",
            responseShare.getResponse().getId(),
            responseShare.getUser().getId()
    );

    Integer count = ao.count(ResponseShareEntity.class, q);

    if (count == 0) {
      ao.create(ResponseShareEntity.class,
              new DBParam("response_id".toUpperCase(), responseShare.getResponse().getId()),
              new DBParam("user_id".toUpperCase(), responseShare.getUser().getId()));
    }
  }

  /**
   * Creates the response for a distribution user or, when one already exists, turns the call into
   * an update of that row. The method is synchronized so two concurrent calls on this instance
   * cannot both pass the existence check and insert two responses for the same distribution user;
   * the guard covers only calls through this object. The stored row's id is written into the
   * argument, which is also the return value.
   */
  @Override
  public synchronized Response createResponse(Long companyId, Response response) {

    // Ensure no responses can be duplicated for a given distribution_user
    Response existingRes = getResponse(null, response.getDistributionUser().getId(), null, null, null, null);

    // The lookup above passes null for every converter config, so only the response itself is
    // converted and no child lists are loaded.
    if (existingRes != null) {
      // The update is applied to the existing row found here, whose id is set on the incoming
      // object.
      response.setId(existingRes.getId());
      // Delegates with a null company id; updateResponse does not read it.
      return updateResponse(null, response);
    }
    // Insert path: only status, form and distribution user are set on creation. Answers and
    // section scores are written afterwards against the new id.
    ResponseEntity entity = ao.create(ResponseEntity.class,
            new DBParam("status".toUpperCase(), response.getStatus()),
            new DBParam("form_id".toUpperCase(), response.getForm().getId()),
            new DBParam("distribution_user_id".toUpperCase(), response.getDistributionUser().getId()));

    // Audit fields are set once the row exists, because the call needs the created entity.
    AOUtils.setAuditInfoOnCreate(entity, authContext);

    if (response.getResponseAnswers() != null) {
      for (ResponseAnswer answer : response.getResponseAnswers()) {
        createResponseAnswer(answer, entity.getId());
      }
    }
    createOrUpdateSectionScores(response.getSectionScores(), entity.getId());

    // Callers get the generated id back on the same object they passed in.
    response.setId(entity.getId());

    return response;
  }

  /**
   * Upserts each section score keyed on (response, section id), then upserts its group scores
   * against the resulting section score id. A null list and null elements are skipped. The
   * response entity is loaded once and reattached to every updated row.
   */
  private void createOrUpdateSectionScores(List<SectionScore> sectionScores, Long responseId) {
    if (sectionScores != null) {
      ResponseEntity response = ao.get(ResponseEntity.class, responseId);
      for (SectionScore sectionScore : sectionScores) {
        if (sectionScore != null) {

          Query q = Query.select().where(
                  "response_id".toUpperCase() + " = ? AND " + "sectionid".toUpperCase() + " = ? ",
                  responseId,
                  sectionScore.getSectionId()
          );
          SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class, q);
          SectionScoreEntity entity = null;
          // Existing row: section id and score are overwritten. If several rows share the key,
          // only the first match is changed.
          if (entities != null && entities.length > 0) {
            entity = entities[0];
            entity.setResponse(response);
            entity.setSectionId(sectionScore.getSectionId());
            entity.setScore(sectionScore.getScore());
            entity.save();
          } else {
            entity = ao.create(SectionScoreEntity.class,
                    new DBParam("score".toUpperCase(), sectionScore.getScore()),
                    new DBParam("sectionid".toUpperCase(), sectionScore.getSectionId()),
                    new DBParam("response_id".toUpperCase(), responseId));
          }
          // Runs for both new and updated sections, so group scores attach to the row actually
          // kept.
          createOrUpdateGroupScores(sectionScore.getGroupScores(), entity.getId());
        }
      }
    }
  }

  /**
   * Retrieve the SEction score object for the give response and section
   *
   * @param companyId
   * @param responseId
   * @param sectionId
   * @return
   */
  @Override
  public SectionScore getSectionScore(Long companyId, Long responseId, Integer sectionId) {
    // Returns the first section score for (response, section) as converted by FormTransformUtils,
    // or null when none exists.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? AND " + "sectionid".toUpperCase() + " = ? ",
            responseId,
            sectionId
    );
    SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class, q);
    return (entities != null && entities.length > 0) ? FormTransformUtils.toSectionScoreImpl(entities[0]) : null;
  }

  /**
   * Get the section scores for a specific response
   *
   * @param responseId
   * @param sectionScoreConverterConfig
   * @return
   */
  private List<SectionScore> getSectionScore(Long responseId, SectionScoreConverterConfig sectionScoreConverterConfig) {

    // Returns null, not an empty list, when the response has no section scores. getResponse and
    // getFormResponse then set null section scores.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? ",
            responseId
    );

    SectionScoreEntity[] entities = ao.find(SectionScoreEntity.class, q);
    return (entities != null && entities.length > 0) ? SectionScoreConverter.secScoreEntCollToVo(entities, sectionScoreConverterConfig) : null;
  }

  /**
   * update or create the group scores for each section score
   *
   * @param groupScores
   * @param sectionScoreId
   */
  private void createOrUpdateGroupScores(List<GroupScore> groupScores, Long sectionScoreId) {
    GroupScoreEntity entity;
    // The section score is loaded before the null check on the list. Each group score is looked up
    // by (section score, group id): it is created when missing, or overwritten in group id, score
    // and parent otherwise. Example: groups 1 and 2 given while only group 1 is stored updates
    // group 1 and creates group 2; stored groups absent from the list stay.
    SectionScoreEntity score = ao.get(SectionScoreEntity.class, sectionScoreId);
    if (groupScores != null) {
      for (GroupScore groupScore : groupScores) {
        entity = this.getGroupScore(score.getId(), groupScore.getGroupId());
        if (entity == null) {
          entity = ao.create(GroupScoreEntity.class,
                  new DBParam("score".toUpperCase(), groupScore.getScore()),
                  new DBParam("groupid".toUpperCase(), groupScore.getGroupId()),
                  new DBParam("section_score_id".toUpperCase(), sectionScoreId));
        } else {
          entity.setGroupId(groupScore.getGroupId());
          entity.setScore(groupScore.getScore());
          entity.setSectionScore(score);
          entity.save();
        }
      }
    }
  }

  /**
   * find the group score for the given section score id
   *
   * @param sectionScoreId
   * @return
   */
  private GroupScoreEntity getGroupScore(Long sectionScoreId, Integer groupId) {
    // Returns the first group score row for the pair, or null.
    Query q = Query.select().where(
            "groupid".toUpperCase() + " = ? AND " + "section_score_id".toUpperCase() + " = ? ",
            groupId,
            sectionScoreId
    );
    GroupScoreEntity[] entities = ao.find(GroupScoreEntity.class, q);
    return (entities != null && entities.length > 0) ? entities[0] : null;
  }

  private ResponseAnswer createResponseAnswer(ResponseAnswer responseAnswer, Long responseId) {

    // Inserts one answer row for the response and returns it converted, using the same objective
    // choice as the lookup in updateResponse. Both callers in this class discard the returned
    // value.
    ResponseAnswerEntity entity = ao.create(ResponseAnswerEntity.class,
            new DBParam("comment".toUpperCase(), responseAnswer.getComment()),
            new DBParam("field_id".toUpperCase(), responseAnswer.getField().getId()),
            new DBParam("objective_id".toUpperCase(), (responseAnswer.getField().getObjectiveId() != null ? responseAnswer.getField().getObjectiveId() : responseAnswer.getObjectiveId())),
            new DBParam("response_by".toUpperCase(), responseAnswer.getResponseBy()),
            new DBParam("response_id".toUpperCase(), responseId),
            new DBParam("value".toUpperCase(), responseAnswer.getValue()),
            new DBParam("is_draft".toUpperCase(), responseAnswer.getIsDraft()));

    return FormTransformUtils.toResponseAnswerImpl(entity);
  }

  /**
   * Get Response Object for the given distribution user id
   *
   * @param companyId
   * @param distUserId
   * @param responseAnswerConverterConfig
   * @param sectionScoreConverterConfig
   * @param responseShareConverterConfig
   * @param responseConverterConfig
   * @return
   */
  @Override
  public Response getResponse(Long companyId, Long distUserId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig, ResponseConverterConfig responseConverterConfig) {
    // Looks up the response by distribution user id; only the first row is used if several match.
    // Each converter config also acts as a switch: a non-null config loads that child list
    // (answers, shares or section scores), and a null one leaves it unset. Returns null when no
    // response exists.
    Response response = null;

    Query q = Query.select().where(
            "distribution_user_id".toUpperCase() + " = ?",
            distUserId
    );

    ResponseEntity[] entities = ao.find(ResponseEntity.class, q);
    if ((entities != null) && (entities.length > 0)) {
      // responseConverterConfig is passed through as given, including null, which is what
      // createResponse sends.
      response = ResponseConverter.responseEntityToVo(entities[0], responseConverterConfig);
      if (responseAnswerConverterConfig != null) {
        response.setResponseAnswers(this.getResponseAnswers(companyId, response.getId(), responseAnswerConverterConfig));
      }
      if (responseShareConverterConfig != null) {
        response.setResponseShares(this.getResponseShares(companyId, response.getId(), responseShareConverterConfig));
      }
      //get the section scores for this response
      if (sectionScoreConverterConfig != null) {

        response.setSectionScores(this.getSectionScore(response.getId(), sectionScoreConverterConfig));
      }
      return response;
    }

    return response;
  }

  /**
   * Get the list of response answers for a response
   *
   * @param companyId
   * @param responseId
   * @return
   */
  @Override
  @Deprecated
  public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId) {

    // Deprecated variant without a converter config. Returns null rather than an empty list when
    // the response has no answers.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? ",
            responseId
    );

    ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
    return (entities != null && entities.length > 0) ? FormTransformUtils.toResponseAnsImplCollection(entities) : null;
  }

  @Override
  public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig) {

    // Returns null when there are no answers, so getResponse and getFormResponse can set a null
    // answer list.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? ",
            responseId
    );

    ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
    return (entities != null && entities.length > 0) ? ResponseAnswerConverter.responseAnwEntityCollToVo(entities, responseAnswerConverterConfig) : null;
  }

  @Override
  public List<ResponseAnswer> getResponseAnswersByUser(Long companyId, Long responseId, Long responseBy, ResponseAnswerConverterConfig responseAnswerConverterConfig) {

    // Answers of one responder on one response. Unlike the unfiltered overloads, this returns an
    // empty list, not null, when nothing matches.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? AND " + "response_by".toUpperCase() + " = ? ",
            responseId,
            responseBy
    );

    ResponseAnswerEntity[] entities = ao.find(ResponseAnswerEntity.class, q);
    return (entities != null && entities.length > 0) ? ResponseAnswerConverter.responseAnwEntityCollToVo(entities, responseAnswerConverterConfig) : Collections.emptyList();
  }

  /**
   * Get the list of response shares for a response
   *
   * @param companyId
   * @param responseId
   * @param responseShareConverterConfig
   * @return
   */
  @Override
  public List<ResponseShare> getResponseShares(Long companyId, Long responseId, ResponseShareConverterConfig responseShareConverterConfig) {

    // Always returns a list, empty when nothing is shared.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? ",
            responseId
    );
    ResponseShareEntity[] entities = ao.find(ResponseShareEntity.class, q);
    return (entities != null && entities.length > 0) ? ResponseShareConverter.responseShareEntityCollToVo(entities, responseShareConverterConfig) : new ArrayList<ResponseShare>();
  }

  /**
   * find a specific response answer by response id, user id and field id
   *
   * @param companyId
   * @param responseId
   * @param fieldId
   * @param userId
   * @return
   */
  @Override
  public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long userId) {

    // Matches response, field and responder without any objective condition. When answers exist
    // for several objectives, it returns whichever row comes first, converted with a default
    // config.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? AND "
            + "field_id".toUpperCase() + " = ? AND "
            + "response_by".toUpperCase() + " = ? ",
            responseId,
            fieldId,
            userId
    );
    ResponseAnswerEntity[] entity = ao.find(ResponseAnswerEntity.class, q);
    return (entity != null && entity.length > 0) ? ResponseAnswerConverter.resAnwEntToVo(entity[0], new ResponseAnswerConverterConfig()) : null;
  }

  @Override
  public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long objectiveId, Long userId) {

    StringBuilder qStr = new StringBuilder();
    qStr.append("response_id".toUpperCase())
            .append(" = ? ");
    qStr.append(" AND ")
            .append("field_id".toUpperCase())
            .append(" = ? ");
    qStr.append(" AND ")
            .append("response_by".toUpperCase())
            .append(" = ? ");
    qStr.append(" AND ")
            .append("objective_id".toUpperCase())
            .append(" = ? ");

    // This overload always adds the objective condition. The four values follow the column order
    // of the clause: response, field, responder, objective. The result goes through
    // FormTransformUtils rather than the converter used by the four-argument form.
    Query q = Query.select().where(
            qStr.toString(),
            responseId,
            fieldId,
            userId,
            objectiveId
    );
    ResponseAnswerEntity[] entity = ao.find(ResponseAnswerEntity.class, q);
    return (entity != null && entity.length > 0) ? FormTransformUtils.toResponseAnswerImpl(entity[0]) : null;

  }

  /**
   * get response information for a specific response id
   *
   * @param companyId
   * @param responseId
   * @param responseAnswerConverterConfig
   * @param sectionScoreConverterConfig
   * @param responseShareConverterConfig
   * @param responseConverterConfig
   * @return
   */
  @Override
  public Response getFormResponse(Long companyId, Long responseId, ResponseAnswerConverterConfig responseAnswerConverterConfig, SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig, ResponseConverterConfig responseConverterConfig) {
    // Same loading rules as getResponse, but keyed on the response id. Returns null when the id
    // has no row.
    Response response = null;
    ResponseEntity resImpl = ao.get(ResponseEntity.class, responseId);
    if (resImpl != null) {
      response = ResponseConverter.responseEntityToVo(resImpl, responseConverterConfig);
      if (responseAnswerConverterConfig != null) {
        response.setResponseAnswers(this.getResponseAnswers(companyId, response.getId(), responseAnswerConverterConfig));
      }
      if (responseShareConverterConfig != null) {
        response.setResponseShares(this.getResponseShares(companyId, response.getId(), responseShareConverterConfig));
      }
      if (sectionScoreConverterConfig != null) {
        response.setSectionScores(this.getSectionScore(response.getId(), sectionScoreConverterConfig));
      }
    }
    return response;
  }

  @Override
  public double getGroupScore(Long companyId, int groupId, int sectionId, long responseId) {
    // Two lookups: first the section score for (response, section), then the group score under it.
    Query q = Query.select().where("response_id".toUpperCase() + " = ? AND " + "sectionid".toUpperCase() + " = ?", responseId, sectionId);
    SectionScoreEntity[] entity = ao.find(SectionScoreEntity.class, q);
    if (entity != null && entity.length > 0) {
      Query groupQuery = Query.select().where(
              "section_score_id".toUpperCase() + " = ? AND " + "groupid".toUpperCase() + " = ?",
              entity[0].getId(),
              groupId
      );
      GroupScoreEntity[] groupEntity = ao.find(GroupScoreEntity.class, groupQuery);
      if (groupEntity != null && groupEntity.length > 0) {
        return groupEntity[0].getScore();

      }
    }

    // Reached when either the section or the group is missing, so callers cannot tell this apart
    // from a stored score of 0.
    return 0;
  }

  @Override
  public List<User> findAllSharedUsers(Long companyId, Long responseId) {
    // Collects the user of each share row. An unknown response or one with no shares yields an
    // empty list.
    Query q = Query.select().where(
            "response_id".toUpperCase() + " = ? ",
            responseId
    );
    List<UserEntity> list = new ArrayList<>();
    for (ResponseShareEntity entity : ao.find(ResponseShareEntity.class, q)) {
      list.add(entity.getUser());
    }
    UserEntity[] arr = new UserEntity[list.size()];
    arr = list.toArray(arr);

    // The converter returns a set, so its equality decides which repeated users collapse, and its
    // iteration order becomes the order of the LinkedList returned.
    Set<User> s = UserConverter.userEntityArrayToUserSet(arr, new UserConverterConfig());
    List<User> myList = new LinkedList<>(s);
    return myList;
  }

  /**
   * Shared core of the three answer-by-role methods. The caller's clause already links each
   * answer's responder to one distribution-user column. This method adds the optional user filter
   * and restricts answers to the completed responses found by findUserResponse, then runs one
   * joined query over answers (ra), responses (rs) and distribution users (du).
   */
  private List<? extends ResponseAnswer> getAnswers(Long distId, List<Long> userIds, Integer searchBy, StringBuilder ansClause) {
    ResponseEntity[] entities = findUserResponse(distId, userIds, searchBy);

    // Extract the Responses of these Users and Use that to trim down the Response answer result set.
    List<Object> ansParams = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(userIds)) {
      ansClause.append(" AND ");
      // searchBy picks which distribution-user column the user ids are matched against: null or 1
      // the user, 2 the reviewer, 3 the HR responder. Example: userIds [7, 9] with searchBy 2
      // append " AND du.REVIEWER_ID IN ( ?, ? ) " and params [7, 9].
      if (searchBy == null || searchBy.equals(1)) {
        ansClause.append("du.").append("user_id".toUpperCase()).append(" IN ( ");
      } else if (searchBy != null && searchBy.equals(2)) {
        ansClause.append("du.").append("reviewer_id".toUpperCase()).append(" IN ( ");
      } else if (searchBy != null && searchBy.equals(3)) {
        ansClause.append("du.").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
      }
      // String.join over the transformed view yields one "?" per id, separated by ", ".
      ansClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))));
      ansParams.addAll(userIds);
      ansClause.append(") ");
    }

    List<ResponseAnswerEntity> ansEntities = new ArrayList<>();
    // With no completed responses, no query runs and an empty list is returned.
    if (entities.length > 0) {
      ansClause.append(" AND ");
      ansClause.append("rs.").append("id".toUpperCase()).append(" IN (");

      // One placeholder per response id with commas between; three responses give "rs.ID IN
      // (?,?,?) ".
      for (int i = 0; i < entities.length; i++) {
        ansClause.append("?");
        ansParams.add(entities[i].getId());
        if (i < entities.length - 1) {
          ansClause.append(",");
        }
      }
      ansClause.append(") ");


      // The aliases must match the prefixes used in the clause: ra for answers, rs for responses,
      // du for distribution users.
      Query responseQuery = Query.select().alias(ResponseAnswerEntity.class, "ra").alias(ResponseEntity.class, "rs")
              .join(ResponseEntity.class, "rs." + "id".toUpperCase() + " = ra." + "response_id".toUpperCase())
              .alias(DistributionUserEntity.class, "du")
              .join(DistributionUserEntity.class, "rs." + "distribution_user_id".toUpperCase() + " = du." + "id".toUpperCase());
      responseQuery.where(ansClause.toString(), ansParams.toArray());
      ansEntities.addAll(Arrays.asList(ao.find(ResponseAnswerEntity.class, responseQuery)));
    }
    // Converted answers go through a HashSet, so duplicates by ResponseAnswer equality collapse
    // and the result order is not the query order.
    Set<ResponseAnswer> uniqueAnswers = new HashSet<>();
    ResponseAnswerConverterConfig resAnswerConfig = new ResponseAnswerConverterConfig();
    // The field config is set so each answer is converted together with its field.
    resAnswerConfig.setFieldConverterConfig(new FieldConverterConfig());
    for (ResponseAnswerEntity entity : ansEntities) {

      uniqueAnswers.add(ResponseAnswerConverter.resAnwEntToVo(entity, resAnswerConfig));
    }

    return new ArrayList<>(uniqueAnswers);

  }

  /**
   * Retrieves the answers given by the users themselves in completed responses
   * of the distribution.
   */
  @Override
  public List<? extends ResponseAnswer> getUserResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {

    StringBuilder ansClause = new StringBuilder();
    // Answers written by the distribution user themselves: the responder must equal du.USER_ID.
    ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("user_id".toUpperCase(), ao));
    return getAnswers(distId, userIds, searchBy, ansClause);
  }

  @Override
  public List<? extends ResponseAnswer> getReviewerResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {

    StringBuilder ansClause = new StringBuilder();
    // Reviewer answers: the responder must equal du.REVIEWER_ID, whatever searchBy is; searchBy
    // only chooses the column that userIds are matched against.
    ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("reviewer_id".toUpperCase(), ao));
    return getAnswers(distId, userIds, searchBy, ansClause);
  }

  @Override
  public List<? extends ResponseAnswer> getHrResponseAnswers(Long companyId, Long distId, List<Long> userIds, Integer searchBy) {
    StringBuilder ansClause = new StringBuilder();
    // HR answers: the responder must equal du.HR_RESPONSE_BY_ID.
    ansClause.append("ra.").append("response_by".toUpperCase()).append(EQUALS_DU).append(DaoHelper.quote("hr_response_by_id".toUpperCase(), ao));
    return getAnswers(distId, userIds, searchBy, ansClause);
  }

  /**
   * Gets the completed responses for a distribution Id
   *
   * @param distId
   * @param userIds
   * @param searchBy
   * @return
   */
  private ResponseEntity[] findUserResponse(Long distId, List<Long> userIds, Integer searchBy) {
    //Extract users from Distribution list as per searchBy criteria.
    StringBuilder whereClause = new StringBuilder();
    // Returns responses whose distribution user belongs to the distribution and has the completed
    // status, optionally limited to user ids on the column chosen by searchBy, with the same
    // mapping as getAnswers. With userIds [3] and searchBy null, the clause is "du.DISTRIBUTION_ID
    // = ? AND du.USER_ID IN ( ?)  AND du.STATUS = ? " with params [distId, 3, completed status].
    whereClause.append("du." + "distribution_id".toUpperCase() + " = ?");

    List<Object> params = new ArrayList<>();
    params.add(distId);

    if (CollectionUtils.isNotEmpty(userIds)) {
      if (searchBy == null || searchBy.equals(1)) {
        whereClause.append(" AND du." + "user_id".toUpperCase() + " IN ( ");
      } else if (searchBy != null && searchBy.equals(2)) {
        whereClause.append(" AND du." + "reviewer_id".toUpperCase() + " IN ( ");
      } else if (searchBy != null && searchBy.equals(3)) {
        whereClause.append(" AND du." + "hr_response_by_id".toUpperCase() + " IN ( ");
      }

      for (int i = 0; i < userIds.size(); i++) {
        whereClause.append("?");
        params.add(userIds.get(i));
        if (i < userIds.size() - 1) {
          whereClause.append(",");
        }
      }
      whereClause.append(") ");
    }

    whereClause.append(" AND du." + "status".toUpperCase() + " = ? ");
    params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

    //Filter for the Responses with a finished response.
    Query responseQuery = Query.select()
            .alias(ResponseEntity.class, "rs")
            .alias(DistributionUserEntity.class, "du")
            .join(DistributionUserEntity.class, "rs." + "distribution_user_id".toUpperCase() + " = du." + "id".toUpperCase())
            .where(whereClause.toString(), params.toArray());
    ResponseEntity[] entities = ao.find(ResponseEntity.class, responseQuery);
    return entities;
  }

  /*
  This method gets all answers for a 360 review for a particular distribution id
   */
  @Override
  public List<? extends ResponseAnswer> getReviewer360Answers(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderTypes) {

    // Runs in an executor created as read-only without requiring a new transaction, and uses plain
    // JDBC on the supplied connection. Step one selects ids of completed responses in the
    // distribution whose distribution user has one of the responder types and is one of the users.
    // Step two selects the answer columns listed by ResponseAnswerBuilder for those ids. Unlike
    // the other report methods, userIds and responderTypes are always turned into IN lists, with
    // no empty check.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return (List<? extends ResponseAnswer>) executor.execute(new ConnectionCallback<List<? extends ResponseAnswer>>() {
      // The result list is a field of the callback object created on each call, so calls do not
      // share it; execute returns it.
      List<ResponseAnswer> answerList = new ArrayList<>();

      @Override
      public List<? extends ResponseAnswer> execute(Connection connection) {

        try {
          //Filter for the Responses with a finished response and distributionId and reponder type.
          StringBuilder whereClause = new StringBuilder();
          List<Object> params = new ArrayList<>();

          whereClause.append("du." + "distribution_id".toUpperCase() + " = ? AND du." + "status".toUpperCase() + " IN (");
          params.add(distId);

          // A list holding the single completed status. The placeholder string is built from it
          // the same way as the other IN lists, giving "IN (?) ".
          List<Integer> statusIds = new ArrayList<>();
          statusIds.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

          String statusHolder = Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?")));
          whereClause.append(statusHolder).append(") ");
          params.addAll(statusIds);

          whereClause.append(" AND du." + "responder_type".toUpperCase() + " IN ( ");

          String reponderTypeHolder = Joiner.on(", ").join(Iterables.transform(responderTypes, Functions.constant("?")));
          whereClause.append(reponderTypeHolder).append(") ");
          params.addAll(responderTypes);

          whereClause.append(" AND du." + "user_id".toUpperCase() + " IN ( ");
          String userHolder = Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?")));
          whereClause.append(userHolder).append(") ");

          params.addAll(userIds);

          List<Long> responseIds = new ArrayList<Long>();
          //Filter for the Responses with a finished response and distributionId and reponder type.
          JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "rs." + "id".toUpperCase(), false);
          responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "rs")
                  .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                  .alias(DistributionUserEntity.class, "du")
                  .where(whereClause.toString(), params.toArray());
          String responsequery = responseSubQuery.getSql(ResponseEntity.class);
          // Every raw query here uses a scroll-insensitive, read-only statement. The JdbcQuery
          // configures the statement before execution and the result set before reading.
          try (PreparedStatement stmt = connection.prepareStatement(responsequery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
          List<Object> ansParams = new ArrayList<>();

          // With no matching responses, the answer query is skipped and an empty list comes back.
          if (!responseIds.isEmpty()) {

            ansWhereClause.append("response_id".toUpperCase() + " IN( ");

            String responseHolder = Joiner.on(", ").join(Iterables.transform(responseIds, Functions.constant("?")));
            ansWhereClause.append(responseHolder).append(")");

            ansParams.addAll(responseIds);

            // The column list comes from ResponseAnswerBuilder.FIELDS, so
            // ResponseAnswerBuilder.build can read each row in the shape it expects.
            JdbcQuery responseAnsQuery = new JdbcQuery(connection, ao, StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);
            responseAnsQuery.from(ResponseAnswerEntity.class)
                    .alias(ResponseAnswerEntity.class, "ra")
                    .join(ResponseEntity.class, "rs." + "id".toUpperCase() + " = ra." + "response_id".toUpperCase())
                    .alias(ResponseEntity.class, "rs")
                    .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                    .alias(DistributionUserEntity.class, "du")
                    .where(ansWhereClause.toString(), ansParams.toArray());

            ResponseAnswer ans;

            try (PreparedStatement stmt = connection.prepareStatement(responseAnsQuery.getSql(ResponseAnswerEntity.class), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
              responseAnsQuery.setParameters(stmt);
              responseAnsQuery.setQueryStatementProperties(stmt);

              try (ResultSet rs = stmt.executeQuery()) {
                responseAnsQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                  ans = ResponseAnswerBuilder.build(rs);
                  answerList.add(ans);
                }
              }
            }
          }
        } catch (Exception e) {
          // Any exception is printed and swallowed. Answers added before the failure are still
          // returned, so the caller may get a partial or empty list without an error.
          e.printStackTrace();
        }
        return answerList;
      }
    });
  }

  /**
   * This method gets called to get all responses comments within the given distributions
   *
   * @param companyId
   * @param distIds
   * @param userIds
   * @param searchBy
   * @param viewFor
   * @param fieldId
   * @param pageable
   * @return the Response Answers in a Page object.
   */
  @Override
  public Page<ResponseAnswer> getResponseAnsComments(Long companyId, List<Long> distIds, List<Long> userIds, Integer searchBy, Integer viewFor, Long fieldId, Pageable pageable) {

    // Pages the answers to one field from completed responses across several distributions. Step
    // one collects response ids filtered by distribution, completed status and, optionally, users.
    // Step two selects the field's answers for those ids, optionally restricted to the responder
    // role given by viewFor, counts them and fetches one page. Failures are logged, and the page
    // returned holds the answers and total reached before the failure.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return (Page<ResponseAnswer>) executor.execute((Connection connection) -> {
      List<ResponseAnswer> answerList = new ArrayList<>();
      int total = 0;
      try {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();

        // One placeholder per distribution id. The distribution ids are bound first and the
        // completed status after, matching the clause order.
        String distPlaceHolder = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
        whereClause.append("du.").append("distribution_id".toUpperCase())
                .append(" IN ( ").append(distPlaceHolder).append(")")
                .append(" AND ")
                .append("du.").append("status".toUpperCase())
                .append(" = ? ");

        params.addAll(distIds);
        params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

        if (CollectionUtils.isNotEmpty(userIds)) {

          // appendCondition opens the IN list on the column chosen by searchBy; the placeholders
          // and closing parenthesis follow here.
          appendCondition(whereClause, searchBy);

          String userHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
          whereClause.append(userHolder).append(") ");
          params.addAll(userIds);
        }

        JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "rs." + "id".toUpperCase(), false);
        responseSubQuery.from(ResponseEntity.class)
                .alias(ResponseEntity.class, "rs")
                .join(DistributionUserEntity.class, "du.ID = rs.DISTRIBUTION_USER_ID")
                .alias(DistributionUserEntity.class, "du")
                .where(whereClause.toString(), params.toArray());
        String responsequery = responseSubQuery.getSql(ResponseEntity.class);
        // Ids of the completed responses matching the filters. An empty list skips the answer
        // query and gives an empty page with total 0.
        List<Long> responseIds = getCommentResponseIds(connection, responseSubQuery, responsequery);

        if (CollectionUtils.isNotEmpty(responseIds)) {
          JdbcQuery responseAnsQuery = new JdbcQuery(connection, ao, StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);

          StringBuilder ansWhereClause = new StringBuilder();
          List<Object> ansParams = new ArrayList<>();
          ansWhereClause.append("field_id".toUpperCase()).
                  append(" = ? ").append(" AND ");
          ansParams.add(fieldId);
          ansWhereClause.append("response_id".toUpperCase())
                  .append(" IN ( ");

          String userHolder = String.join(", ", Iterables.transform(responseIds, Functions.constant("?")));
          ansWhereClause.append(userHolder).append(")");

          ansParams.addAll(responseIds);
          // viewFor restricts answers to those written by one role of the distribution user: 1 the
          // user, 2 the reviewer, 3 the HR responder. Any other value adds no restriction. viewFor
          // is unboxed here, so a null value throws, and the catch below logs it before an empty
          // page is returned.
          switch (viewFor) {
            case 1:
              ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("user_id".toUpperCase()));
              break;
            case 2:
              ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("reviewer_id".toUpperCase()));
              break;
            case 3:
              ansWhereClause.append(" AND ").append("response_by".toUpperCase()).append(" = ").append("du.").append(responseAnsQuery.processId("hr_response_by_id".toUpperCase()));
              break;
            default:
              break;
          }

          responseAnsQuery.from(ResponseAnswerEntity.class)
                  .alias(ResponseAnswerEntity.class, "ra")
                  .join(ResponseEntity.class, "rs." + "id".toUpperCase() + " = ra." + "response_id".toUpperCase())
                  .alias(ResponseEntity.class, "rs")
                  .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                  .alias(DistributionUserEntity.class, "du")
                  .where(ansWhereClause.toString(), ansParams.toArray());

          // The count SQL is generated before limit and offset are set, so total covers all
          // matching answers, not just the page.
          String countSql = responseAnsQuery.getSql(ResponseAnswerEntity.class, true);

          // The Pageable offset is page number times page size. Page 2 of size 20 gives offset 40;
          // with a total of 45, the page holds the last 5 answers while PageImpl reports 45.
          responseAnsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
          String sql = responseAnsQuery.getSql(ResponseAnswerEntity.class);

          // The count statement binds the same parameters as the page query; setCommentResults
          // binds them again on its own statement.
          try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            responseAnsQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
              total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            // A zero count skips the page query.
            if (total > 0) {
              setCommentResults(answerList, sql, connection, responseAnsQuery);
            }
          }
        }
      } catch (Exception e) {
        logger.error("Error in getResponseAnsComments", e);

      }
      return new PageImpl<>(answerList, pageable, total);
    });
  }

  /**
   * Appends " AND du.<column> IN ( " for the column chosen by searchBy and leaves the list open
   * for the caller: null or 1 picks USER_ID, 2 REVIEWER_ID, 3 HR_RESPONSE_BY_ID. This is the same
   * mapping as findUserResponse, written with the null check first.
   */
  private void appendCondition(StringBuilder whereClause, Integer searchBy) {
    if (searchBy != null && 1 != searchBy) {
      if (2 == searchBy) {
        whereClause.append(" AND ").append("du.").append("reviewer_id".toUpperCase()).append(" IN ( ");
      } else if (3 == searchBy) {
        whereClause.append(" AND ").append("du.").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
      }
    } else {
      whereClause.append(" AND ").append("du.").append("user_id".toUpperCase()).append(" IN ( ");
    }

  }
  
  
  
  /**
   * This method gets the comments on a field from the completed responses of a
   * distribution, filtered by users and responder types.
   *
   * @param companyId
   * @param distId
   * @param userIds
   * @param searchBy
   * @param responderType
   * @param fieldId
   * @param pageable
   * @return
   */
  @Override
  public Page<ResponseAnswer> get360ReportComments(Long companyId, Long distId, List<Long> userIds, Integer searchBy, List<Long> responderType, Long fieldId, Pageable pageable) {

    // Same two-step pattern and paging as getResponseAnsComments, but for a single distribution.
    // Users, when given, are always matched on du.USER_ID, responder types are an optional extra
    // filter, and no responder-role restriction is put on the answers. Failures are logged and the
    // page built so far is returned.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return (Page<ResponseAnswer>) executor.execute((Connection conn) -> {
      List<ResponseAnswer> answerList = new ArrayList<>();
      int total = 0;
      try {
        //find the responseids for the given criteria
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        whereClause
                .append("du.").append("distribution_id".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("du.").append("status".toUpperCase())
                .append(" = ? ");

        // Params follow the clause order: distribution id, completed status, then users, then
        // responder types.
        params.add(distId);
        params.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus());

        if (CollectionUtils.isNotEmpty(userIds)) {
          whereClause
                  .append(" AND ")
                  .append("du.").append("user_id".toUpperCase())
                  .append(" IN ( ");
          String userHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
          whereClause.append(userHolder).append(") ");
          params.addAll(userIds);
        }
        if (CollectionUtils.isNotEmpty(responderType)) {
          whereClause
                  .append(" AND ")
                  .append("du.").append("responder_type".toUpperCase())
                  .append(" IN ( ");
          String respnderHolder = String.join(", ", Iterables.transform(responderType, Functions.constant("?")));
          whereClause.append(respnderHolder).append(") ");
          params.addAll(responderType);
        }

        JdbcQuery responseSubQuery = new JdbcQuery(conn, ao, "rs." + "id".toUpperCase(), false);
        responseSubQuery.from(ResponseEntity.class)
                .alias(ResponseEntity.class, "rs")
                .join(DistributionUserEntity.class, "du.ID = rs.DISTRIBUTION_USER_ID")
                .alias(DistributionUserEntity.class, "du")
                .where(whereClause.toString(), params.toArray());
        String responsequery = responseSubQuery.getSql(ResponseEntity.class);
        List<Long> responseIds = getCommentResponseIds(conn, responseSubQuery, responsequery);
        if (!CollectionUtils.isEmpty(responseIds)) {
          StringBuilder ansWhereClause = new StringBuilder();
          List<Object> ansParams = new ArrayList<>();

          ansWhereClause.append("field_id".toUpperCase()).append(" = ? ").append(" AND ");
          ansParams.add(fieldId);
          ansWhereClause.append("response_id".toUpperCase()).append(" IN ( ");
          String userHolder = String.join(", ", Iterables.transform(responseIds, Functions.constant("?")));
          ansWhereClause.append(userHolder).append(")");
          ansParams.addAll(responseIds);

          JdbcQuery answerQuery = new JdbcQuery(conn, ao, StringUtils.join(ResponseAnswerBuilder.FIELDS, ","), false);
          answerQuery.from(ResponseAnswerEntity.class).alias(ResponseAnswerEntity.class, "ra")
                  .join(ResponseEntity.class, "rs." + "id".toUpperCase() + " = ra." + "response_id".toUpperCase())
                  .alias(ResponseEntity.class, "rs")
                  .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = rs." + "distribution_user_id".toUpperCase())
                  .alias(DistributionUserEntity.class, "du")
                  .where(ansWhereClause.toString(), ansParams.toArray());
          // The count SQL is generated before offset and limit are applied, so total counts every
          // matching answer and not only the requested page.
          String countSql = answerQuery.getSql(ResponseAnswerEntity.class, true);
          answerQuery.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
          String sql = answerQuery.getSql(ResponseAnswerEntity.class);
          try (PreparedStatement stmtCnt = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            answerQuery.setParameters(stmtCnt);
            try (ResultSet rsCount = stmtCnt.executeQuery()) {
              total = rsCount.next() ? rsCount.getInt(1) : 0;
            }

            if (total > 0) {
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
   * Executes the prepared id query and returns column 1 of every row as a long, in result order;
   * empty when nothing matches. SQL errors propagate to the caller's catch.
   */
  private List<Long> getCommentResponseIds(Connection connection, JdbcQuery responseSubQuery, String responsequery) throws SQLException {
    List<Long> responseIds = new ArrayList<>();
    try (PreparedStatement stmt = connection.prepareStatement(responsequery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      responseSubQuery.setParameters(stmt);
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
   * Runs the page query and appends each row, built by ResponseAnswerBuilder, to the caller's list
   * in result order. The list is filled in place rather than returned.
   */
  private void setCommentResults(List<ResponseAnswer> answerList, String sql, Connection connection, JdbcQuery responseAnsQuery) throws SQLException {
    ResponseAnswer ans;
    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      responseAnsQuery.setParameters(stmt);
      responseAnsQuery.setQueryStatementProperties(stmt);

      try (ResultSet rs = stmt.executeQuery()) {
        responseAnsQuery.setQueryResultSetProperties(rs);
        while (rs.next()) {
          ans = ResponseAnswerBuilder.build(rs);
          answerList.add(ans);
        }
      }
    }
  }



  /**
   * Find the list of response answers that have multiple entries
   *
   * @param companyId
   * @return
   */
  @Override
  public List<ResponseAnswer> getDuplicateResponseAnswers(Long companyId) {
    // Finds answer keys stored more than once: rows grouped by response, responder, field and
    // objective whose row count exceeds the bound threshold. Example: three rows sharing response
    // 5, responder 7, field 11 and objective 2 form one group with count 3, which passes "> 1" and
    // yields one result built by buildForDuplicateAnswer. Errors are logged and the answers
    // gathered so far are returned.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return (List<ResponseAnswer>) executor.execute(connection -> {

      List<ResponseAnswer> answers = new ArrayList<>();
      try {
        StringBuilder fields = new StringBuilder();
        fields.append("response_id".toUpperCase());
        fields.append("," + "response_by".toUpperCase());
        fields.append("," + "field_id".toUpperCase());
        fields.append("," + "objective_id".toUpperCase());
        String dummyCountField = "DUMMY_COUNT_FIELD";
        // placeholder column, replaced by the COUNT expression once the SQL is built
        JdbcQuery query = new JdbcQuery(connection, ao, new StringBuilder(fields).append(",").append(dummyCountField).toString(), false);
        query.group(fields.toString());
        StringBuilder countField = new StringBuilder();
        // The COUNT expression replaces the placeholder column in the select list and is repeated
        // in the HAVING clause.
        countField.append(" COUNT(").append(query.processId("id".toUpperCase())).append(")");
        // The empty condition carries the value 1 as the query's parameter. The HAVING clause
        // appended below holds the placeholder it is bound to, so only groups with more than one
        // row are kept.
        query.where("", 1);
        String sql = query.getSql(ResponseAnswerEntity.class);

        // replaceFirst treats its first argument as a regular expression, and only the first
        // occurrence is replaced.
        sql = sql.replaceFirst(query.processId(dummyCountField), countField.toString());
        // HAVING is appended to the end of the generated SQL and repeats the COUNT expression
        // instead of referring to a column alias.
        sql = sql + " HAVING " + countField + " > ? ";
        ResponseAnswer ans;
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);

          try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
              ans = ResponseAnswerBuilder.buildForDuplicateAnswer(rs);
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

  @Override
  public List<ResponseAnswer> findResponseAnswers(Long companyId, Long responseId, Long responseBy, Long fieldId, Long objectiveId, ResponseAnswerConverterConfig responseAnswerConverterConfig) {

    // Same key lookup as updateResponse uses, but returning every match converted. The objective
    // condition applies only when objectiveId is positive.
    ResponseAnswerEntity[] entities = findAnswers(responseId, responseBy, fieldId, objectiveId);
    return ResponseAnswerConverter.responseAnwEntityCollToVo(entities, responseAnswerConverterConfig);
  }

  @Override
  public void deleteAnswerById(Long companyId, Long id) {

    // Loads the answer by id and deletes it; the single entity is wrapped in a RawEntity array for
    // ao.delete.
    ResponseAnswerEntity entity = ao.get(ResponseAnswerEntity.class, id);
    ao.delete(new RawEntity[]{entity});
  }
  
}
