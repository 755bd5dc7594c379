/*
 * Spring-managed data access for feedback tags, built on ActiveObjects queries against
 * FeedbackTagEntity rows and converted to FeedbackTag values by FeedbackTagConverter on the way
 * out. Reads either page through the rows in ascending SEQUENCE order or look up a single row by
 * id. Writes create, update, toggle or delete one row at a time, and each update stamps audit info
 * through AOUtils before saving. findMaxSequence and checkDuplicateByName serve callers that
 * assign sequence numbers and validate names before a create or update; the companyId argument is
 * accepted on every method but no query filters on it.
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
     * Must be non-null; the constructor rejects null with a NullPointerException from
     * Preconditions.
     */
    private final ActiveObjects ao;
    /**
     * Passed to AOUtils on each create and modify so the audit columns record the current user; it
     * is not null-checked here.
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
        final Query query = Query.select();
        return getAllFeedback(query,pageable);
    }

    @Override
    public Page<FeedbackTag> findAllActive(Long companyId, Pageable pageable) {
        // Selects only rows whose IS_ENABLED column is true; paging and ordering are then applied
        // by getAllFeedback exactly as for findAll.
        final Query query = Query.select().where("is_enabled".toUpperCase() + " = ? ", true);
        return getAllFeedback(query,pageable);
    }

    private Page<FeedbackTag> getAllFeedback(Query query ,Pageable pageable){
        // The count runs before offset and limit are set, so total is every matching row, not just
        // this page: with 25 tags and page 1 of size 10, the query gets offset 10 and limit 10
        // while total stays 25.
        final int total = ao.count(FeedbackTagEntity.class, query);
        if (pageable != null) {
            query.setOffset((int) pageable.getOffset());
            query.setLimit(pageable.getPageSize());
            final StringBuilder orderClause = new StringBuilder();
            // Ordering is always SEQUENCE ascending, whatever sort the pageable carries, and it is
            // applied only when a pageable is given, so a null pageable returns rows in database
            // order.
            orderClause .append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
            query.order(orderClause.toString());
        }
        FeedbackTagEntity[] tagEntitys = ao.find(FeedbackTagEntity.class, query);
        ArrayList<FeedbackTagEntity> tags = Lists.newArrayList(tagEntitys);
        List<FeedbackTag> tagList= FeedbackTagConverter.feedbackTagEntiColleToVo(tags);
        // A null pageable is reported as Pageable.unpaged(), so the returned Page always has a
        // non-null pageable.
        Page<FeedbackTag> list= new PageImpl<FeedbackTag>(tagList,pageable != null ? pageable : Pageable.unpaged(),total);;
        return list;
    }

    public Optional<FeedbackTag> findById(Long companyId, Long id) {
        final Query query = Query.select().where("id".toUpperCase() + " = ? ", id);
        FeedbackTagEntity[] fsentities = ao.find(FeedbackTagEntity.class, query);
        FeedbackTag tag = null;
        // With no matching row, tag stays null and the result is Optional.empty().
        if (fsentities.length > 0) {
            final FeedbackTagEntity fsentity = fsentities[0];
            tag = FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(fsentity);
        }
        return Optional.ofNullable(tag);
    }

    @Override
    public Optional<Integer> findMaxSequence(Long companyId) {

        // Loads every tag row and takes the maximum in memory rather than in SQL.
        FeedbackTagEntity[] tagsEntitys = ao.find(FeedbackTagEntity.class);
        int maxSeqNumber=0;
        if (tagsEntitys.length > 0) {
             FeedbackTagEntity entity = Collections.max(Lists.newArrayList(tagsEntitys),
                    Comparator.comparing(FeedbackTagEntity::getSequence));
             maxSeqNumber=entity.getSequence();
        }
        // Never empty: with no tags the result is Optional.of(0), so a caller adding 1 gets
        // sequence 1 for the first tag.
        return Optional.ofNullable(maxSeqNumber);
    }

    public FeedbackTag create(Long companyId, FeedbackTagVo feedbackTagVo) {
        final FeedbackTagEntity feedbackTagEntity = ao.create(FeedbackTagEntity.class,
                new DBParam("name".toUpperCase(), feedbackTagVo.getName()),
                new DBParam("description".toUpperCase(), feedbackTagVo.getDescription()),
                new DBParam("sequence".toUpperCase(), feedbackTagVo.getSequence()),
                new DBParam("color_code".toUpperCase(), feedbackTagVo.getColorCode()),
                new DBParam("is_enabled".toUpperCase(), feedbackTagVo.getIsEnabled())
                );
        // Audit info is set on the entity after ActiveObjects has already inserted the row with
        // the five columns above.
        AOUtils.setAuditInfoOnCreate(feedbackTagEntity, authContext);
        return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(feedbackTagEntity);
    }

    public FeedbackTag update(Long companyId, FeedbackTagVo feedbackTagVo) {
        // When no row has this id, nothing is written and the converter below receives null.
        FeedbackTagEntity feedbackTagEntity = ao.get(FeedbackTagEntity.class, feedbackTagVo.getId());
        if (feedbackTagEntity != null) {
            // A blank or null name keeps the stored name, while description, sequence, colour and
            // enabled flag are always overwritten, even with null.
            if (StringUtils.isNotBlank(feedbackTagVo.getName())) {
                feedbackTagEntity.setName(feedbackTagVo.getName());
            }
            feedbackTagEntity.setDescription(feedbackTagVo.getDescription());
            feedbackTagEntity.setSequence(feedbackTagVo.getSequence());
            feedbackTagEntity.setColorCode(feedbackTagVo.getColorCode());
            feedbackTagEntity.setIsEnabled(feedbackTagVo.getIsEnabled());

            AOUtils.setAuditInfoOnModify(feedbackTagEntity, authContext);
            feedbackTagEntity.save();
        }
        return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(feedbackTagEntity);
    }

    public boolean checkDuplicateByName(Long companyId, Long id , String name) {
        // A null id, as on create, becomes 0, so only a row with id 0 is excluded and every named
        // tag is compared; on update the tag's own row is excluded, so ("praise", 5) is false when
        // tag 5 is named "Praise".
        id = id == null ? 0 : id;
        // Both sides are lower-cased, so names match whatever their case and whatever the
        // database's string comparison.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        // name must be non-null because it is lower-cased here before binding.
        final Query q = Query.select().where("LOWER(" + nameColumn + ") = ?" + " AND " + "id".toUpperCase() + " != ? ", name.toLowerCase() ,id);
        final int total = ao.count(FeedbackTagEntity.class, q);
        return total > 0;
    }



    public void delete(Long companyId, Long id) {
        FeedbackTagEntity feedbackTagEntity = ao.get(FeedbackTagEntity.class, id);
        ao.delete(feedbackTagEntity);
    }

    public void enabledDisabled(Long companyId, Long id, Boolean isEnabled) {
        // An unknown id is ignored silently; only the enabled flag and audit info change.
        FeedbackTagEntity feedbackTagEntity = ao.get(FeedbackTagEntity.class, id);
        if (feedbackTagEntity != null) {
            feedbackTagEntity.setIsEnabled(isEnabled);
            AOUtils.setAuditInfoOnModify(feedbackTagEntity, authContext);
            feedbackTagEntity.save();
        }
    }

    public List<FeedbackTag> findAllTag(Long companyId) {
        final Query query = Query.select();
        final int total = ao.count(FeedbackTagEntity.class, query);
        final int pageI = 0;
        // Page 0 with size Integer.MAX_VALUE gives offset 0 and limit Integer.MAX_VALUE, so one
        // query returns every tag in sequence order.
        final int size = Integer.MAX_VALUE;
        final Sort sort = Sort.by(Sort.Direction.ASC, "sequence");
        final Pageable pageable = PageRequest.of(pageI, size, sort);
        final StringBuilder orderClause = new StringBuilder();
        orderClause .append("sequence".toUpperCase()).append(" ").append(Sort.Direction.ASC);
        // The pageable was just built, so this branch always runs.
        if (pageable != null) {
            query.setOffset((int) pageable.getOffset());
            query.setLimit(pageable.getPageSize());
            query.order(orderClause.toString());
        }
        FeedbackTagEntity[] tagEntitys = ao.find(FeedbackTagEntity.class, query);
        ArrayList<FeedbackTagEntity> tags = Lists.newArrayList(tagEntitys);
        List<FeedbackTag> tagList= FeedbackTagConverter.feedbackTagEntiColleToVo(tags);
        Page<FeedbackTag> list= new PageImpl<FeedbackTag>(tagList,pageable,total);
        List<FeedbackTag> returnList = new ArrayList<>();
        // Copies the page contents into a plain list; total and paging metadata are discarded.
        for (FeedbackTag feedbackTag : list) {
            returnList.add(feedbackTag);
        }
        return returnList;
    }

    @Override
    public FeedbackTag updateTagSequence(Long companyId, Long id,  int seqNumber) {
        // Changes only the sequence; an unknown id writes nothing and passes null to the
        // converter.
        FeedbackTagEntity feedbackTagEntity = ao.get(FeedbackTagEntity.class, id);
        if (feedbackTagEntity != null) {
                feedbackTagEntity.setSequence(seqNumber);
            AOUtils.setAuditInfoOnModify(feedbackTagEntity, authContext);
            feedbackTagEntity.save();
        }
        return FeedbackTagConverter.feedbackTagEntityTofeedbackTagVo(feedbackTagEntity);
    }
}
