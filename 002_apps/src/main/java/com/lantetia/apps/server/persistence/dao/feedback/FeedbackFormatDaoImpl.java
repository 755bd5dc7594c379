/*
 * Stores feedback formats through Active Objects and converts each stored row into a
 * FeedbackFormat value for callers. The two list methods hand their filter to one shared paging
 * helper, which counts the matching rows, applies the page window sorted by sequence and converts
 * the result. Create and update write the row, stamp audit info, and then, if the row was marked
 * as default, clear the default flag on other formats of the same feedback type. Name checks
 * compare names case-insensitively within one feedback type.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.persistence.dao.feedback.FeedbackFormatDao;
import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.server.converter.FeedbackFormatConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackFormatEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FeedbackFormatDaoImpl implements FeedbackFormatDao<FeedbackFormat> {

  /**
   * Active Objects handle used for every query, insert, save and delete; the constructor rejects
   * null.
   */
  private final ActiveObjects ao;
  /**
   * Passed to the AOUtils audit helpers whenever a row is created or modified.
   */
  private final AuthenticationContext authContext;

  @Inject
  public FeedbackFormatDaoImpl(@ComponentImport ActiveObjects ao,
                               AuthenticationContext authenticationContext) {
    this.ao = Preconditions.checkNotNull(ao);
    this.authContext = authenticationContext;
  }

  @Override
  public Page<FeedbackFormat> findAll(Long companyId, Pageable pageable) {
    // A select with no where clause, so every format row is counted and paged.
    Query query = Query.select();
    return getAllFeedback(query, pageable);
  }

  /**
   * Shared by findAll and findAllByType; the caller's query supplies the filter and this method
   * adds paging, order and conversion.
   */
  private Page<FeedbackFormat> getAllFeedback(Query query,
                                              Pageable pageable) {
    // Counted before offset and limit are set, so the total covers every matching row, not just
    // the current page.
    int total = ao.count(FeedbackFormatEntity.class, query);
    if (pageable != null) {
      // Offset is page number times page size, for example page 2 of size 10 starts at row 20.
      query.setOffset((int) pageable.getOffset());
      query.setLimit(pageable.getPageSize());
      StringBuilder orderClause = new StringBuilder();
      // Builds the order clause SEQUENCE ASC; it is only applied with a pageable, so an unpaged
      // call returns rows in database order.
      orderClause.append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
      query.order(orderClause.toString());
    }

    FeedbackFormatEntity[] formatEntitys = ao.find(FeedbackFormatEntity.class, query);
    ArrayList<FeedbackFormatEntity> formats = Lists.newArrayList(formatEntitys);
    List<FeedbackFormat> formatList = FeedbackFormatConverter.feedbackFormatEntiColleToVo(formats);
    // A null pageable is replaced by Pageable.unpaged() so the page always carries a pageable.
    return new PageImpl(formatList, pageable != null ? pageable : Pageable.unpaged(), total);
  }

  @Override
  public Optional<Integer> findMaxSequence(Long companyId) {
    int maxSeqNumber = 0;
    // Loads every format row and picks the largest sequence in memory, for example sequences 3, 7
    // and 5 give 7.
    FeedbackFormatEntity[] entities = ao.find(FeedbackFormatEntity.class);
    if (entities.length > 0) {
      FeedbackFormatEntity entity =
          Collections.max(
              Lists.newArrayList(entities),
              Comparator.comparing(FeedbackFormatEntity::getSequence));
      maxSeqNumber = entity.getSequence();
    }
    // With no rows the value stays 0; since an int is boxed here, the Optional is never empty.
    return Optional.ofNullable(maxSeqNumber);
  }

  @Override
  public FeedbackFormat create(Long companyId, FeedbackFormatVo feedbackFormatVo) {
    // Column names are upper-cased to match the stored columns, and each value is written exactly
    // as the caller sent it.
    FeedbackFormatEntity entity =
        ao.create(FeedbackFormatEntity.class,
            new DBParam("name".toUpperCase(), feedbackFormatVo.getName()),
            new DBParam("feedback_type".toUpperCase(), feedbackFormatVo.getFeedbackType()),
            new DBParam("sequence".toUpperCase(), feedbackFormatVo.getSequence()),
            new DBParam("message".toUpperCase(), feedbackFormatVo.getMessage()),
            new DBParam("default_format".toUpperCase(), feedbackFormatVo.getDefaultFormat()));
    // Audit fields are stamped after the row exists.
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    //keep the default format unique per type
    if(Boolean.TRUE.equals(feedbackFormatVo.getDefaultFormat())) {
      // The new row's own id is excluded, so only other formats of this type lose the default
      // flag.
      setUniqueDefault(entity.getId(), entity.getFeedbackType());
    }
    return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
  }

  @Override
  public FeedbackFormat update(Long companyId, FeedbackFormatVo feedbackFormatVo) {
    // Partial update: each field is copied only when the caller sent a value for it, and nothing
    // is written if no row has this id.
    FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, feedbackFormatVo.getId());
    if (null != entity) {
      // A blank or whitespace-only name keeps the stored name.
      if (StringUtils.isNotBlank(feedbackFormatVo.getName()) &&
          feedbackFormatVo.getName() != null) {
        entity.setName(feedbackFormatVo.getName());
      }

      if (feedbackFormatVo.getMessage() != null) {
        entity.setMessage(feedbackFormatVo.getMessage());
      }

      if (feedbackFormatVo.getFeedbackType() != null) {
        entity.setFeedbackType(feedbackFormatVo.getFeedbackType());
      }

      if (feedbackFormatVo.getDefaultFormat() != null) {
        entity.setDefaultFormat(feedbackFormatVo.getDefaultFormat());
      }

      if (feedbackFormatVo.getSequence() != null) {
        entity.setSequence(feedbackFormatVo.getSequence());
      }

      // Audit fields are set before save so they are written together with the field changes.
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
      //keep the default format unique per type
      if(Boolean.TRUE.equals(feedbackFormatVo.getDefaultFormat())) {
        // Runs after save, so the row being updated is excluded and keeps the flag it was just
        // given.
        setUniqueDefault(feedbackFormatVo.getId(), entity.getFeedbackType());
      }
    }
    return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
  }

  //defaultFormat should be unique
  private void setUniqueDefault(Long id, int type) {
    // Finds every other row of this type that is still the default, for example when format 4 of
    // type 2 becomes default, format 1 of type 2 is found and set to false; each match is saved on
    // its own.
    Query query = Query.select()
        .where(
            "default_format".toUpperCase() + " = ? AND " +
                "feedback_type".toUpperCase() + " = ? AND " +
                "id".toUpperCase() + " != ?",
            true,
            type,
            id);
    FeedbackFormatEntity[] entities = ao.find(FeedbackFormatEntity.class, query);
    if(entities.length > 0) {
      for(FeedbackFormatEntity entity : entities) {
        entity.setDefaultFormat(false);
        entity.save();
      }
    }
  }

  @Override
  public Optional<FeedbackFormat> findById(Long companyId, Long id) {
    // Looks the row up by id and takes the first match, returning an empty Optional when none is
    // found.
    Query query = Query.select()
        .where("id".toUpperCase() + " = ? ",  id);
    FeedbackFormatEntity[] entities = ao.find(FeedbackFormatEntity.class, query);
    FeedbackFormat format = null;
    if (entities.length > 0) {
      FeedbackFormatEntity entity = entities[0];
      format = FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
    }
    return Optional.ofNullable(format);
  }

  @Override
  public Page<FeedbackFormat> findAllByType(Long companyId, Pageable pageable, Integer type) {
    // The total counts only formats of the requested type, and pageable sets offset, limit and order.
    Query query = Query.select()
        .where("feedback_type".toUpperCase() + " = ? ",  type);
    return getAllFeedback(query, pageable);
  }

  @Override
  public void delete(Long companyId, Long id) {
    // Loads the row by id and deletes it.
    FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, id);
    ao.delete(entity);
  }

  /**
   * Check duplicate by name.
   *
   * @param companyId the company id
   * @param id the id
   * @param name the name
   * @param type the feedback type
   * @return true, if successful
   */
  @Override
  public boolean checkDuplicateByName(Long companyId, Long id, String name, Integer type) {
    // Trims and lower-cases the name, so " Bug " matches a stored "BUG"; a null name is compared
    // as an empty string.
    String tmpName = name != null ? name.trim().toLowerCase() : "";
    // The name column goes through DaoHelper.quote before it is wrapped in LOWER.
    String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
    Query q = Query.select().where("LOWER(" + nameColumn + ") = ? AND " +
            "id".toUpperCase() + " != ? AND " +
            "feedback_type".toUpperCase() + " = ?",
        tmpName.toLowerCase(),
        id != null ? id : 0L,
        type);

    // Any match with the same name and type, other than the row itself, counts as a duplicate.
    int total = ao.count(FeedbackFormatEntity.class, q);
    return total > 0;
  }

  @Override
  public FeedbackFormat updateFormatSequence(Long companyId, Long id, int seqNumber) {
    // Changes only the sequence, stamps audit info and saves; nothing is written if the id is not
    // found.
    FeedbackFormatEntity entity = ao.get(FeedbackFormatEntity.class, id);
    if (null != entity) {
      entity.setSequence(seqNumber);
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    return FeedbackFormatConverter.feedbackFormatEntityTofeedbackFormatVo(entity);
  }
}
