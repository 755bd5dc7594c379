/*
 * Active Objects data access for designations, which are soft-deleted through a DELETED flag and
 * converted to Designation value objects on the way out. Listing, name and external-id lookups and
 * picker search skip deleted rows, while findById and findByIds do not. No query reads companyId.
 * Paged methods count matching rows before applying offset, limit and an ORDER BY built from
 * Spring sort properties. findAll also fills each designation's user count with a separate query
 * per row.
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

	private final ActiveObjects ao;
	/**
	 * Supplies the audit details written on create and modify.
	 */
	private final AuthenticationContext authContext;

	@Inject
	public DesignationDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
		// Fails fast on a missing ActiveObjects; the authentication context is not checked.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	/**
	 * Reports whether another undeleted designation has the same name ignoring case, e.g. an
	 * existing "Engineer" with id 5 is not a duplicate of "engineer" checked with id 5, but is one
	 * when checked with id 7 or null.
	 */
	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		// A null id, as for a new designation, becomes 0 so the inequality still has a bound
		// value.
		if (id == null) {
			id = 0l;
		}
		// Only the name column is quoted through DaoHelper before being wrapped in LOWER.
		String nameCol = DaoHelper.quote("name".toUpperCase(), ao);
		Query q = Query.select()
				.where("deleted".toUpperCase() + " = ? AND LOWER("
						+ nameCol + ") = ? AND " + "id".toUpperCase()
						+ " != ? ", false, name.toLowerCase(), id);

		int total = ao.count(DesignationEntity.class, q);

		return (total > 0) ? true : false;
	}

	@Override
	public Page<Designation> findAll(Long companyId, Pageable pageable) {
		// A null status set makes the overload count active and inactive users.
		return findAll(companyId, pageable, null);
	}

	@Override
	public Page<Designation> findAll(Long companyId, Pageable pageable, Set<Integer> userStatuses) {
		Query q = Query.select().where("deleted".toUpperCase() + " = ?", false);

		// Counted before offset and limit are set, so the page total covers every undeleted
		// designation.
		int total = ao.count(DesignationEntity.class, q);

		if (pageable != null) {
			q.offset((int) pageable.getOffset());
			q.limit(pageable.getPageSize());

			Sort sort = pageable.getSort();
			// Without a requested sort, designations are ordered by name ascending.
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.ASC, "name");
			}
			StringBuilder orderClause = new StringBuilder();
			for (Sort.Order o : sort) {
				String prop = o.getProperty();
				Sort.Direction dir = o.getDirection();
				// Properties that AOUtils maps to no column are dropped; if none map, no ORDER BY
				// is added.
				String colName = AOUtils.getFieldName(prop, DesignationEntity.class);
				if (StringUtils.isNotBlank(colName)) {
					if (orderClause.length() > 0) {
						orderClause.append(",");
					}
					// Mapped orders join with commas, e.g. two orders give "COLA ASC,COLB DESC".
					orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
				}
			}
			if (orderClause.length() > 0) {
				q.order(orderClause.toString());
			}
		}

		DesignationEntity[] designations = ao.find(DesignationEntity.class, q);
		List<DesignationEntity> des = Lists.newArrayList(designations);

		if(userStatuses == null){
			userStatuses = new HashSet<>();
			userStatuses.add(User.ACTIVE);
			userStatuses.add(User.INACTIVE);
		}

		// One placeholder per status, e.g. three statuses give "?, ?, ?".
		String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));

		List<Designation> content = DesignationConverter.designationEntitiesToVos(des);
		// Issues one extra count query per designation on the page.
		for (Designation d : content) {
			List<Object> params = new ArrayList<>();
			params.add(d.getId());
			// The designation id is added first to match the first placeholder, then the statuses
			// in the set's iteration order used for the placeholder list.
			params.addAll(userStatuses);
			Query cq = Query.select()
					.where("DESIGNATION_ID = ? AND STATUS IN (" + placeholderCommaList + ")", params.toArray());
			int cnt = ao.count(UserEntity.class, cq);
			d.setUserCount(cnt);
		}

		// A null pageable becomes an unpaged request here, giving a page of all undeleted designations.
		return new PageImpl<>(content, pageable != null ? pageable : Pageable.unpaged(), total);
	}

	@Override
	public Optional<Designation> findById(Long companyId, Long id) {
		DesignationEntity designationEntity = ao.get(DesignationEntity.class, id);
		// A null from the converter gives an empty Optional; deleted designations are still
		// returned.
		return Optional.ofNullable(DesignationConverter.designationEntityToVo(designationEntity));
	}

	@Override
	public Designation findByExternalId(Long companyId, String externalId) {

		// Exact external-id match among undeleted rows; the first row is used if several match,
		// and null comes back when none do.
		DesignationEntity[] entities = ao.find(DesignationEntity.class, Query.select()
				.where("external_id".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ? ",
						externalId, false));

		Designation designation = null;
		if (entities.length > 0) {
			designation = DesignationConverter.designationEntityToVo(entities[0]);
		}
		return designation;
	}

	@Override
	public Designation findByName(Long companyId, String name) {

		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		// Case-insensitive name match among undeleted rows, returning the first hit or null.
		DesignationEntity[] entities = ao.find(DesignationEntity.class, Query.select().where(
				"LOWER(" + nameColumn + ") = ? AND " + "deleted".toUpperCase() + " = ? ", name.toLowerCase(),
				false));
		Designation designation = null;
		if (entities.length > 0) {
			designation = DesignationConverter.designationEntityToVo(entities[0]);
		}
		return designation;
	}

	/**
	 * Pages users of one designation whose status is in statusId, without any deleted-row filter.
	 */
	@Override
	public Page<User> findUsers(Long companyId, Long id, Pageable pageable, ArrayList<Integer> statusId) {

		String placeholderCommaList = String.join(", ", Iterables.transform(statusId, Functions.constant("?")));

		// Parameter order must follow the query text: designation id, then each status.
		ArrayList<Object> params = new ArrayList<>();
		params.add(id);
		params.addAll(statusId);

		StringBuilder qStr = new StringBuilder("designation_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append("status".toUpperCase()).append(" IN ( ")
				.append(placeholderCommaList)
				.append(" ) ");

		Query query = Query.select().where(qStr.toString(), params.toArray());

		// Total is taken before paging so it counts every matching user.
		int total = ao.count(UserEntity.class, query);

		if (pageable != null) {
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());

			Sort sort = pageable.getSort();
			if (sort.isUnsorted()) {
				// Users default to ascending display name when no sort is requested.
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
		// User conversion is configured with a nested designation converter configuration.
		UserConverterConfig userConverterConfig = new UserConverterConfig(
				new DesignationConverterConfig());
		List<User> content = users.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
				.collect(Collectors.toList());

		return new PageImpl<>(content, pageable != null ? pageable : Pageable.unpaged(), total);
	}

	@Override
	public Designation create(Long companyId, Designation des) {
		// New rows are stored with DELETED explicitly false so they appear in undeleted queries.
		DesignationEntity designation = ao.create(DesignationEntity.class,
				new DBParam("name".toUpperCase(), des.getName()),
				new DBParam("external_id".toUpperCase(), des.getExternalId()),
				new DBParam("deleted".toUpperCase(), Boolean.FALSE));
		AOUtils.setAuditInfoOnCreate(designation, authContext);
		// Saved after the audit setters so those values are persisted.
		designation.save();
		return DesignationConverter.designationEntityToVo(designation);
	}

	@Override
	public Designation update(Long companyId, Designation des) {
		// When no entity is found nothing is written and the converter receives null.
		DesignationEntity designationEntity = ao.get(DesignationEntity.class, des.getId());

		if (designationEntity != null) {
			// Name and deleted flag are always overwritten, but a null external id keeps the
			// stored one.
			designationEntity.setName(des.getName());
			designationEntity.setDeleted(des.getDeleted());
			if (des.getExternalId() != null) {
				designationEntity.setExternalId(des.getExternalId());
			}
			AOUtils.setAuditInfoOnModify(designationEntity, authContext);
			// Persists the field and audit changes in one save.
			designationEntity.save();
		}

		return DesignationConverter.designationEntityToVo(designationEntity);
	}

	@Override
	public List<Designation> searchForPicker(Long companyId, String query, Pageable pageable) {

		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		// Case-insensitive substring match on undeleted names, e.g. query "Eng" binds "%eng%".
		Query q = Query.select().where("deleted".toUpperCase() + " = ? AND LOWER(" + nameColumn + ") like "
				+ "(?)", false, "%" + query.toLowerCase() + "%");
		if (pageable != null) {
			q.offset((int) pageable.getOffset());
			q.limit(pageable.getPageSize());
		}
		// Ordering is always name ascending; only the pageable's offset and size are used.
		q.order(nameColumn + " asc");

		DesignationEntity[] designations = ao.find(DesignationEntity.class, q);
		ArrayList<DesignationEntity> designationsList = Lists.newArrayList(designations);
		return DesignationConverter.designationEntitiesToVos(designationsList);
	}

	@Override
	public List<Designation> findByIds(Long companyId, List<Long> designationIds, DesignationConverterConfig designationConverterConfig) {

		// A null or empty id list returns an empty list without querying.
		if(CollectionUtils.isEmpty(designationIds)){
			return Collections.emptyList();
		}

		StringBuilder qStr = new StringBuilder();
		List<Object> params = new ArrayList<>();

		qStr.append("id".toUpperCase()).append(" IN ( ");
		// One placeholder per id, bound in list order, e.g. ids [3, 8] give "ID IN ( ?, ?)".
		qStr.append(String.join(", ", Iterables.transform(designationIds, Functions.constant("?")))).append(")");
		params.addAll(designationIds);

		Query q = Query.select().from(DesignationEntity.class).where(qStr.toString(), params.toArray());
		// Deleted rows are included, and the result follows database order rather than the order
		// of the ids.
		DesignationEntity[] entities = ao.find(DesignationEntity.class, q);

		return DesignationConverter.designationEntitiesToVos(Lists.newArrayList(entities));
	}

}
