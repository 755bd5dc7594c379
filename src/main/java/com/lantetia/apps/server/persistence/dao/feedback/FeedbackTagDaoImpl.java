/*
 * Stores feedback tags through Active Objects and converts each stored row into a FeedbackTag
 * value for callers. The paged list methods pass their filter to a shared helper that counts the
 * matching rows, applies the page window sorted by sequence and converts the result, while
 * findAllTag returns all tags in sequence order as a plain list. Create, update, enable or disable
 * and sequence changes stamp audit info through AOUtils. The name duplicate check is
 * case-insensitive and covers all tags, since no type is involved.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.persistence.dao.feedback.FeedbackTagDao;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.server.converter.FeedbackTagConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;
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
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FeedbackTagDaoImpl implements FeedbackTagDao<FeedbackTag> {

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
  public FeedbackTagDaoImpl(@ComponentImport ActiveObjects ao,
                               AuthenticationContext authenticationContext) {
    this.ao = Preconditions.checkNotNull(ao);
    this.authContext = authenticationContext;
  }

  @Override
  public Page<FeedbackTag> findAll(Long companyId, Pageable pageable) {
    // A select with no where clause, so enabled and disabled tags are both included.
    Query query = Query.select();
    return getAllFeedback(query, pageable);
  }

  @Override
  public Page<FeedbackTag> findAllActive(Long companyId, Pageable pageable) {
    // Keeps only rows whose IS_ENABLED column is true.
    Query query = Query.select()
        .where("is_enabled".toUpperCase() + " = ? ", true);
    return getAllFeedback(query, pageable);
  }

  /**
   * Shared by findAll and findAllActive; the caller's query supplies the filter and this method
   * adds paging, order and conversion.
   */
  private Page<FeedbackTag> getAllFeedback(Query query,
                                              Pageable pageable) {
    // Counted before offset and limit are set, so the total covers every matching row, not just
    // the current page.
    int total = ao.count(FeedbackTagEntity.class, query);
    if (pageable != null) {
      // Offset is page number times page size, for example page 1 of size 20 starts at row 20.
      query.setOffset((int) pageable.getOffset());
      query.setLimit(pageable.getPageSize());
      StringBuilder orderClause = new StringBuilder();
      // Sorting by SEQUENCE ASC applies only when a pageable is given; otherwise rows come in
      // database order.
      orderClause.append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
      query.order(orderClause.toString());
    }

    FeedbackTagEntity[] tagEntitys = ao.find(FeedbackTagEntity.class, query);
    ArrayList<FeedbackTagEntity> tags = Lists.newArrayList(tagEntitys);
    List<FeedbackTag> tagList = FeedbackTagConverter.feedbackTagEntiColleToVo(tags);
    // A null pageable is replaced by Pageable.unpaged() so the page always carries a pageable.
    return new PageImpl(tagList, pageable != null ? pageable : Pageable.unpaged(), total);
  }

  @Override
  public Optional<FeedbackTag> findById(Long companyId, Long id) {
    // Looks the row up by id and takes the first match, returning an empty Optional when none is
    // found.
    Query query = Query.select()
        .where("id".toUpperCase() + " = ? ",  id);
    FeedbackTagEntity[] entities = ao.find(FeedbackTagEntity.class, query);
    FeedbackTag tag = null;
    if (entities.length > 0) {
      FeedbackTagEntity entity = entities[0];
      tag = FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(entity);
    }
    return Optional.ofNullable(tag);
  }

  @Override
  public Optional<Integer> findMaxSequence(Long companyId) {
    int maxSeqNumber = 0;
    // Loads every tag row and picks the largest sequence in memory, for example sequences 2, 9 and
    // 4 give 9; with no rows the result is 0, never an empty Optional.
    FeedbackTagEntity[] entities = ao.find(FeedbackTagEntity.class);
    if (entities.length > 0) {
      FeedbackTagEntity entity =
          Collections.max(
              Lists.newArrayList(entities),
              Comparator.comparing(FeedbackTagEntity::getSequence));
      maxSeqNumber = entity.getSequence();
    }
    return Optional.ofNullable(maxSeqNumber);
  }

  @Override
  public FeedbackTag create(Long companyId, FeedbackTagVo feedbackTagVo) {
    // Column names are upper-cased to match the stored columns, and each value is written exactly
    // as the caller sent it.
    FeedbackTagEntity entity =
        ao.create(FeedbackTagEntity.class,
            new DBParam("name".toUpperCase(), feedbackTagVo.getName()),
            new DBParam("description".toUpperCase(), feedbackTagVo.getDescription()),
            new DBParam("sequence".toUpperCase(), feedbackTagVo.getSequence()),
            new DBParam("color_code".toUpperCase(), feedbackTagVo.getColorCode()),
            new DBParam("is_enabled".toUpperCase(), feedbackTagVo.getIsEnabled()));
    // Audit fields are stamped after the row exists.
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(entity);
  }

  @Override
  public FeedbackTag update(Long companyId, FeedbackTagVo feedbackTagVo) {
    FeedbackTagEntity entity = ao.get(FeedbackTagEntity.class, feedbackTagVo.getId());
    if (null != entity) {
      // A blank name keeps the stored name.
      if (StringUtils.isNotBlank(feedbackTagVo.getName())) {
        entity.setName(feedbackTagVo.getName());
      }

      // Description, sequence, color code and enabled flag are copied as given, including nulls,
      // so callers must send every field they want to keep.
      entity.setDescription(feedbackTagVo.getDescription());
      entity.setSequence(feedbackTagVo.getSequence());
      entity.setColorCode(feedbackTagVo.getColorCode());
      entity.setIsEnabled(feedbackTagVo.getIsEnabled());

      // Audit fields are set before save so they are written together with the field changes.
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(entity);
  }

  @Override
  public boolean checkDuplicateByName(Long companyId, Long id, String name) {
    // A null id becomes 0L, so when creating, only a row with id 0 would be excluded from the
    // check.
    id = id == null ? 0L : id;
    String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
    // Lower-cases both the stored and the given name, so "Urgent" matches "URGENT"; the name is
    // not trimmed and is matched across all tags.
    Query q = Query.select()
        .where("LOWER(" + nameColumn + ") = ? AND " +
            "id".toUpperCase() + " != ? ",
            name.toLowerCase(),
            id);

    int total = ao.count(FeedbackTagEntity.class, q);
    return total > 0;
  }

  @Override
  public void delete(Long companyId, Long id) {
    // Loads the row by id and deletes it.
    FeedbackTagEntity entity = ao.get(FeedbackTagEntity.class, id);
    ao.delete(entity);
  }

  @Override
  public void enabledDisabled(Long companyId, Long id, Boolean isEnabled) {
    // Only the enabled flag and audit fields change; nothing is written if the id is not found.
    FeedbackTagEntity entity = ao.get(FeedbackTagEntity.class, id);
    if (null != entity) {
      entity.setIsEnabled(isEnabled);
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
  }

  @Override
  public List<FeedbackTag> findAllTag(Long companyId) {
    Query query = Query.select();
    // Total is counted over all tags with no filter.
    int total = ao.count(FeedbackTagEntity.class, query);
    int pageI = 0;
    int size = Integer.MAX_VALUE;
    Sort sort = Sort.by(Sort.Direction.ASC, "sequence");
    // Page 0 with size Integer.MAX_VALUE gives offset 0 and the largest limit, so one page holds
    // every tag sorted by sequence.
    Pageable pageable = PageRequest.of(pageI, size, sort);

    StringBuilder orderClause = new StringBuilder();
    orderClause.append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
    if (pageable != null) {
      query.setOffset((int) pageable.getOffset());
      query.setLimit(pageable.getPageSize());
      query.order(orderClause.toString());
    }

    FeedbackTagEntity[] tagEntitys = ao.find(FeedbackTagEntity.class, query);
    ArrayList<FeedbackTagEntity> tags = Lists.newArrayList(tagEntitys);
    List<FeedbackTag> tagList = FeedbackTagConverter.feedbackTagEntiColleToVo(tags);

    // The page is built only to iterate its contents into a plain list, which is what the method
    // returns.
    Page<FeedbackTag> list = new PageImpl(tagList, pageable, total);
    List<FeedbackTag> returnList = new ArrayList<>();

    for(FeedbackTag feedbackTag : list) {
      returnList.add(feedbackTag);
    }

    return returnList;
  }

  @Override
  public FeedbackTag updateTagSequence(Long companyId, Long id, int seqNumber) {
    // Changes only the sequence, stamps audit info and saves; nothing is written if the id is not
    // found.
    FeedbackTagEntity entity = ao.get(FeedbackTagEntity.class, id);
    if (null != entity) {
      entity.setSequence(seqNumber);
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(entity);
  }
}
