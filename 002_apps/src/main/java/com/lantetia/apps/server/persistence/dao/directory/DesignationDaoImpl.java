/*
 * Reads and writes designation records through Active Objects and turns DesignationEntity rows
 * into Designation values with DesignationConverter. Queries are raw where-clauses built from
 * upper-cased column names, with bound parameters, and most of them add DELETED = false so
 * soft-deleted rows are hidden. Name matching lower-cases both the quoted NAME column and the
 * argument, so it ignores case. The paged methods count rows before they apply offset and limit,
 * so the total covers all matches. They map Spring Sort properties to columns through
 * AOUtils.getFieldName. findAll also runs one user count per returned designation, filtered by
 * user status.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.DesignationDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.DesignationConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class DesignationDaoImpl implements DesignationDao<Designation> {
    /**
     * Active Objects handle used for every count, find, get and create in this class.
     */
    private final ActiveObjects ao;

    /**
     * Source of the audit information that create and update stamp onto entities; it is not
     * null-checked.
     */
    private final AuthenticationContext authContext;


    @Inject
    public DesignationDaoImpl(@ComponentImport ActiveObjects ao,
                              AuthenticationContext authContext) {
        // Fails construction with a NullPointerException if no ActiveObjects instance is injected.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authContext;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId, Long designationId, String name) {

        // A null id, as for a designation not yet saved, becomes 0 so the "ID != ?" clause still
        // binds a value. Example: renaming id 5 to "Sales" excludes row 5 itself, so the result is
        // true only if another non-deleted row is named "sales" in any case.
        designationId = designationId == null ? 0L : designationId;

        // Only NAME is quoted through DaoHelper before being embedded in the raw clause; DELETED
        // and ID are used unquoted.
        String nameCol = DaoHelper.quote("name".toUpperCase(), ao);

        String qStr = "deleted".toUpperCase() + " = ? AND LOWER(" + nameCol
                + ") = ? AND " + "id".toUpperCase() + " != ? ";

        // A null name throws NullPointerException at toLowerCase.
        Query q = Query.select().where(qStr, Boolean.FALSE, name.toLowerCase(), designationId);
        int total = ao.count(DesignationEntity.class, q);

        return total > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page<Designation> findAll(Long companyId, Pageable pageable) {
       // Passing null statuses makes the user counts cover ACTIVE and INACTIVE users.
       return findAll(companyId, pageable, null);
    }

    @Override
    public Page<Designation> findAll(Long companyId, Pageable pageable, Set<Integer> userStatuses) {
        String qStr = "deleted".toUpperCase() + " = ?";
        Query q = Query.select().where(qStr, Boolean.FALSE);
        // Counted before offset and limit are set, so the total is every non-deleted designation,
        // which PageImpl needs to compute the page count.
        int total = ao.count(DesignationEntity.class, q);
        if(pageable!=null) {
            // The long offset is narrowed to int, so offsets beyond Integer.MAX_VALUE wrap.
            q.offset((int)pageable.getOffset());
            q.limit(pageable.getPageSize());
            Sort sort = pageable.getSort();
            if(sort.isUnsorted()) {
                // With no sort requested, results are ordered by name ascending.
                sort = Sort.by(Sort.Direction.ASC, "name");
            }
            StringBuilder orderClause = new StringBuilder();
            for(Sort.Order o : sort){
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                // Properties with no matching entity column come back blank and are skipped. If
                // none map, no ORDER BY is set; otherwise the clause reads like "COL_A ASC,COL_B
                // DESC".
                String colName = AOUtils.getFieldName(prop, DesignationEntity.class);
                if(StringUtils.isNotBlank(colName)) {
                    if (orderClause.length()>0){
                        orderClause.append(",");
                    }
                    orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
                }
            }
            if(orderClause.length()>0) {
                q.order(orderClause.toString());
            }
        }
        DesignationEntity[] designations = ao.find(DesignationEntity.class, q);
        List<DesignationEntity> des = Lists.newArrayList(designations);
        Set<Integer> statuses=userStatuses;
        // Only null is replaced by the ACTIVE and INACTIVE defaults; a non-null set, even an empty
        // one, is used as given.
        if(statuses==null){
            statuses= new HashSet<>();
            statuses.add(User.ACTIVE);
            statuses.add(User.INACTIVE);
        }
        // One "?" per status, so {1, 2} gives "?, ?". These are bound in order after the
        // designation id in params.
        String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(statuses, Functions.constant("?")));
        List<Designation> content = DesignationConverter.designationEntitiesToVos(des);
        // Issues a separate user count query for each designation on the page and stores the
        // result on the value object.
        for(Designation d : content){
            List<Object> params = new ArrayList<>();
            params.add(d.getId());
            params.addAll(statuses);
            qStr="DESIGNATION_ID = ? AND STATUS IN (" + placeholderCommaList + ")";
            Query cq = Query.select().where(qStr,params.toArray());
            int cnt = ao.count(UserEntity.class,cq);
            d.setUserCount(cnt);
        }
        // A null pageable is passed to PageImpl as unpaged, alongside the full total.
        Page<Designation> result = new PageImpl<Designation>(content, pageable == null ? Pageable.unpaged() : pageable, total);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Designation> findById(Long companyId, Long id) {
        // No DELETED condition applies here, so a soft-deleted designation is converted like any
        // other. The Optional is empty only when the converter yields null.
        DesignationEntity designationEntity = ao.get(DesignationEntity.class, id);
        return Optional.ofNullable(DesignationConverter.designationEntityToVo(designationEntity));
    }

    @Override
    public Designation findByExternalId(Long companyId, String externalId) {

        // Matches the external id among non-deleted rows. If several match, the first row returned
        // is used; if none match, the result is null.
        DesignationEntity[] entities = ao.find(DesignationEntity.class,
                Query.select().where("external_id".toUpperCase() + " = ? AND " +
                        "deleted".toUpperCase() + " = ? ", externalId, Boolean.FALSE));

        Designation designation = null;
        if (entities.length > 0) {
            designation = DesignationConverter.designationEntityToVo(entities[0]);
        }
        return designation;
    }

    @Override
    public Designation findByName(Long companyId, String name) {

        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);

        // Case-insensitive exact name match among non-deleted rows, with the same
        // first-row-or-null rule as findByExternalId.
        DesignationEntity[] entities = ao.find(DesignationEntity.class,
                Query.select().where("LOWER(" + nameColumn + ") = ? AND " +
                        "deleted".toUpperCase() + " = ? ", name.toLowerCase(), Boolean.FALSE));

        Designation designation = null;
        if (entities.length > 0) {
            designation = DesignationConverter.designationEntityToVo(entities[0]);
        }
        return designation;
    }

    @Override
    public Page<User> findUsers(Long companyId, Long id, Pageable pageable, ArrayList<Integer> statusId) {
        // One placeholder per entry in statusId, bound after the designation id. For example, id 7
        // with statuses [1, 2] binds 7, 1, 2.
        String placeholderCommaList = String.join(", ", Iterables.transform(statusId, Functions.constant("?")));
        StringBuilder qStr = new StringBuilder("designation_id".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("status".toUpperCase())
                .append(" IN ( ")
                .append(placeholderCommaList)
                .append(" ) ");
        ArrayList<Object> params = new ArrayList<>();
        params.add(id);
        params.addAll(statusId);

        Query query = Query.select().where(qStr.toString(), params.toArray());
        // Total of matching users, taken before paging is applied.
        int total = ao.count(UserEntity.class, query);
        if (pageable != null) {
            query.setOffset((int) pageable.getOffset());
            query.setLimit(pageable.getPageSize());
            Sort sort = pageable.getSort();

            if (sort.isUnsorted()) {
                // Without a requested sort, users are ordered by displayName ascending; property
                // names are resolved against UserEntity columns.
                sort = Sort.by(Sort.Direction.ASC, "displayName");
            }

            StringBuilder orderClause = new StringBuilder();
            for (Sort.Order o : sort) {

                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                String colName = AOUtils.getFieldName(prop, UserEntity.class);

                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(",");
                    }
                    orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
                }
            }

            if (orderClause.length() > 0) {
                query.order(orderClause.toString());
            }
        }

        UserEntity[] usersArray = ao.find(UserEntity.class, query);
        ArrayList<UserEntity> users = Lists.newArrayList(usersArray);
        // One converter config, wrapping a new DesignationConverterConfig, is shared by every user
        // converted in this call.
        UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig());
        List<User> content = users.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
                .collect(Collectors.toList());
        return new PageImpl<User>(content, pageable == null ? Pageable.unpaged() : pageable, total);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Designation create(Long companyId, Designation des) {
        // New rows always start with DELETED false, whatever the value object holds.
        DesignationEntity designation = ao.create(DesignationEntity.class,
                new DBParam("name".toUpperCase(), des.getName()),
                new DBParam("external_id".toUpperCase(), des.getExternalId()),
                new DBParam("deleted".toUpperCase(), Boolean.FALSE)
        );
        AOUtils.setAuditInfoOnCreate(designation, this.authContext);
        // save is needed so the audit fields set after ao.create are written to the row.
        designation.save();
        return DesignationConverter.designationEntityToVo(designation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Designation update(Long companyId, Designation des) {

        // When no entity has this id, nothing is written and the converter receives null.
        DesignationEntity designationEntity = ao.get(DesignationEntity.class, des.getId());

        if (designationEntity != null) {
            // Name and the deleted flag are always overwritten, so this call can also soft-delete
            // or restore a designation. The external id is changed only when a non-null value is
            // supplied.
            designationEntity.setName(des.getName());
            designationEntity.setDeleted(des.getDeleted());
            if (des.getExternalId() != null) {
                designationEntity.setExternalId(des.getExternalId());
            }
            AOUtils.setAuditInfoOnModify(designationEntity, this.authContext);
            designationEntity.save();
        }
        return DesignationConverter.designationEntityToVo(designationEntity);
    }

    @Override
    public List<Designation> searchForPicker(Long companyId, String query, Pageable pageable) {
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        String qStr = "deleted".toUpperCase() + " = ? AND LOWER(" + nameColumn + ") like (?)";

        // Substring match: "ale" becomes "%ale%" and matches "Sales". Any % or _ in the query also
        // acts as a wildcard, and a null query throws NullPointerException.
        Query q = Query.select().where(qStr, Boolean.FALSE, "%" + query.toLowerCase() + "%");
        if (pageable != null) {
            q.offset((int) pageable.getOffset());
            q.limit(pageable.getPageSize());
        }
        // Always ordered by name ascending; any sort in the pageable is not consulted.
        q.order(nameColumn+" asc");

        DesignationEntity[] designations = ao.find(DesignationEntity.class, q);
        ArrayList<DesignationEntity> designationsList = Lists.newArrayList(designations);
        return DesignationConverter.designationEntitiesToVos(designationsList);
    }

    @Override
    public List<Designation> findByIds(Long companyId, List<Long> designationIds, DesignationConverterConfig designationConverterConfig){
        // A null or empty id list returns an empty list without querying, which avoids building
        // "ID IN ()".
        if (CollectionUtils.isEmpty(designationIds)) {
            return Collections.emptyList();
        }
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(designationIds, Functions.constant("?"))))
                .append(")");
        params.addAll(designationIds);

        // Selects by primary key only, so soft-deleted designations are included; ids with no row
        // are simply absent from the result.
        Query q = Query.select().from(DesignationEntity.class).where(qStr.toString(), params.toArray());
        DesignationEntity[] entities = ao.find(DesignationEntity.class, q);

        return DesignationConverter.designationEntitiesToVos(Lists.newArrayList(entities));

    }
}
