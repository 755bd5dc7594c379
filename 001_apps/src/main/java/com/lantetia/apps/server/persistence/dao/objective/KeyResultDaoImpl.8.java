package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

	private final ActiveObjects ao;

	private final TransactionalExecutorFactory executorFactory;

	private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

	/**
	 * Returns one page of live key results linked from sourceId, found through KRL.LINK_ID =
	 * KR.ID. Only link rows that are not soft-deleted count. Rows are ordered by link row id, so
	 * they come back in the order the links were inserted.
	 */
	public Page<KeyResult> getLinkedKeyResults(Long companyId, Long sourceId, Pageable pageable,
			KeyResultConverterConfig krConverterConfig) {
		String keyResultAlies = "KR";
		String keyResultLinkAlies = "KRL";

		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<>();

		whereClause.append(keyResultLinkAlies).append(".").append("source_id".toUpperCase())
				.append(" = ? ");
		paramArray.add(sourceId);

		whereClause.append(" AND ");
		whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase())
				.append(" = ? ");
		paramArray.add(Boolean.FALSE);

		Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies)
				.alias(KeyResultLinkEntity.class, keyResultLinkAlies).join(KeyResultLinkEntity.class,
						keyResultLinkAlies + "." + "link_id".toUpperCase() + " = "
								+ keyResultAlies + "." + "id".toUpperCase())
				.where(whereClause.toString(), paramArray.toArray());

		// The total is counted before limit, offset and order are added to the same Query object,
		// so it covers all matching rows and not just one page.
		int total = ao.count(KeyResultEntity.class, q);
		// The offset is cast to int, so an offset above Integer.MAX_VALUE would wrap around.
		q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
		q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
		setObjOtherData(krList, krConverterConfig);
		return new PageImpl(krList, pageable, total);
	}

	/**
	 * Mirrors getLinkedKeyResults the other way round: starting from a linked key result, it joins
	 * on SOURCE_ID to reach the key results that link to it.
	 */
	public Page<KeyResult> getParentLinkedKeyResults(Long companyId, Long linkId, Pageable pageable,
			KeyResultConverterConfig krConverterConfig) {
		String keyResultAlies = "KR";
		String keyResultLinkAlies = "KRL";

		StringBuilder whereClause = new StringBuilder();
		List<Object> paramArray = new ArrayList<>();

		whereClause.append(keyResultLinkAlies).append(".").append("link_id".toUpperCase())
				.append(" = ? ");
		paramArray.add(linkId);

		whereClause.append(" AND ");
		whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase())
				.append(" = ? ");
		paramArray.add(Boolean.FALSE);

		Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies)
				.alias(KeyResultLinkEntity.class, keyResultLinkAlies).join(KeyResultLinkEntity.class,
						keyResultLinkAlies + "." + "source_id".toUpperCase() + " = "
								+ keyResultAlies + "." + "id".toUpperCase())
				.where(whereClause.toString(), paramArray.toArray());
		int total = ao.count(KeyResultEntity.class, q);
		q.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
		q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
		ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);

		List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
		setObjOtherData(krList, krConverterConfig);
		return new PageImpl(krList, pageable, total);
	}

	public void setObjOtherData(List<KeyResult> krList, KeyResultConverterConfig krConverterConfig) {
		// This step is skipped when there is no objective config or no key results; objectives
		// then keep whatever sharing data the converter gave them.
		if (krConverterConfig == null || krConverterConfig.getObjectiveConverterConfig() == null
				|| CollectionUtils.isEmpty(krList)) {
			return;
		}

		ObjectiveConverterConfig config = krConverterConfig.getObjectiveConverterConfig();

		// Key results that share an objective id collapse to one map entry, the last one seen.
		// After sharing data is loaded, every such key result is pointed back at that single
		// enriched instance, so they all see the same shared teams and users.
		Map<Long, Objective> objMap = new HashMap<>();
		for (KeyResult kr : krList) {
			if (kr.getObjective() != null) {
				objMap.put(kr.getObjective().getId(), kr.getObjective());
			}
		}

		List<Long> objIds = objMap.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());

		if (CollectionUtils.isEmpty(objIds)) {
			return;
		}

		if (config.getSharedTeamsConverterConfig() != null) {
			setSharedTeams(objMap, objIds);
		}

		if (config.getSharedUsersConverterConfig() != null) {
			setSharedUsers(objMap, objIds);
		}

		for (KeyResult kr : krList) {
			if (kr.getObjective() != null) {
				// This reassignment keeps key results that held a different object for the same
				// objective id in step with the enriched instance.
				kr.setObjective(objMap.get(kr.getObjective().getId()));
			}
		}

	}

	private void setSharedTeams(Map<Long, Objective> objMap, List<Long> objIds) {
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		// Builds one "?" per objective id, e.g. three ids give "?, ?, ?". The ids are then bound
		// in the same order, so the placeholder count always equals the parameter count.
		String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
		whereClause.append("ot.").append("objective_id".toUpperCase()).append(" IN ( ")
				.append(idCommaList).append(")");
		params.addAll(objIds);

		Query query = Query.select().alias(ObjectiveTeamSharingEntity.class, "ot");

		query.where(whereClause.toString(), params.toArray());
		ObjectiveTeamSharingEntity[] teamEntities = ao.find(ObjectiveTeamSharingEntity.class, query);

		if (teamEntities != null && teamEntities.length > 0) {
			for (ObjectiveTeamSharingEntity entity : teamEntities) {
				// Each sharing row is attached to the objective instance held in objMap. Rows
				// whose objective was not collected from the key results are skipped.
				ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
				if (obj != null) {
					TeamVo team = TeamConverter.teamEnityToVo(entity.getTeam(), new TeamConverterConfig());
					obj.addSharedTeam(team);
				}
			}
		}
	}

	private void setSharedUsers(Map<Long, Objective> objMap, List<Long> objIds) {
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
		whereClause.append("ou.").append("objective_id".toUpperCase()).append(" IN ( ")
				.append(idCommaList).append(")");
		params.addAll(objIds);

		Query query = Query.select().alias(ObjectiveUserSharingEntity.class, "ou");

		query.where(whereClause.toString(), params.toArray());
		ObjectiveUserSharingEntity[] userEntities = ao.find(ObjectiveUserSharingEntity.class, query);

		if (userEntities != null && userEntities.length > 0) {
			for (ObjectiveUserSharingEntity entity : userEntities) {
				ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
				if (obj != null) {
					UserVo usr = UserConverter.userEntityToVo(entity.getUser(), new UserConverterConfig());
					obj.addSharedUser(usr);
				}
			}
		}
	}

	private String getLinkedKrListOrderClause(String keyResultLinkAlies) {
		StringBuilder orderClause = new StringBuilder();

		orderClause.append(keyResultLinkAlies).append(".").append("id".toUpperCase()).append(" ASC");

		return orderClause.toString();
	}

	public Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageable) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		// Runs in a read-only transaction (first flag true); the second flag is passed as false.
		// The lambda never lets an exception escape, so callers always get a page back.
		return (Page) executor.execute(connection -> {
			List<Long> issueIds = new ArrayList<>();
			int totalRows = 0;

			try {
				JdbcQuery issueQuery = new JdbcQuery(connection, ao, "issue_id".toUpperCase(), false);
				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// A null or empty objective list drops the objective filter completely, so every
				// live issue-type key result in every objective matches. The query is not reduced
				// to an empty result in that case.
				if (CollectionUtils.isNotEmpty(objectiveIds)) {
					where.append("objective_id".toUpperCase()).append(" IN ( ")
							.append(String.join(",", Iterables.transform(objectiveIds, Functions.constant("?"))))
							.append(")");
					params.addAll(objectiveIds);

					where.append(" AND ");
				}
				where.append("okr_type".toUpperCase()).append(" = ?");
				params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

				where.append(" AND ");
				where.append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				where.append(" AND ");
				where.append("issue_id".toUpperCase()).append(" IS NOT NULL ");

				issueQuery.where(where.toString(), params.toArray());

				// Query for total count
				String countSql = issueQuery.getSql(KeyResultEntity.class, true);
				// The count SQL is derived by swapping "*" for a DISTINCT issue id, so the total
				// counts unique issues rather than key result rows. This relies on the generated
				// SQL holding "*" only in the select list; a literal asterisk elsewhere would also
				// be replaced.
				countSql = countSql.replace("*", "DISTINCT " + issueQuery.processId("issue_id".toUpperCase()));

				// Query for actual data
				issueQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset()).distinct();
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("issue_id".toUpperCase()).append(" ASC");
				issueQuery.order(orderClause.toString());
				String sql = issueQuery.getSql(KeyResultEntity.class);

				// Both statements are forward-only and read-only (the two JDBC constants). The
				// count statement stays open while the data query runs, since the data query is
				// nested in its try block.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, 1004, 1007)) {
					issueQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as zero, and the data query is skipped
						// whenever the total is zero.
						totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if (totalRows > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, 1004, 1007)) {
							issueQuery.setParameters(stmt);
							issueQuery.setQueryStatementProperties(stmt);

							try (ResultSet rs = stmt.executeQuery()) {
								issueQuery.setQueryResultSetProperties(rs);

								while (rs.next()) {
									issueIds.add(rs.getLong(1));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in findLinkedIssueIdsByObjectiveIds", e);
			}

			return new PageImpl(issueIds, pageable, totalRows);
		});
	}

	/**
	 * Like findLinkedIssueIdsByObjectiveIds, but it reads issue ids from key result actions and
	 * requires both the action and its parent key result to be live.
	 */
	public Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds,
			Pageable pageable) {

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return (Page) executor.execute(connection -> {
			List<Long> issueIds = new ArrayList<>();
			int totalRows = 0;

			try {
				JdbcQuery query = new JdbcQuery(connection, ao,
						"kra." + "issue_id".toUpperCase(), false);
				query.alias(KeyResultActionEntity.class, "kra");

				StringBuilder issueObjWhere = new StringBuilder();
				List<Object> params = new ArrayList<>();

				StringBuilder on = new StringBuilder();
				on.append("kra.").append("key_result_id".toUpperCase());
				on.append(" = ");
				on.append("kr.").append("id".toUpperCase());
				query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

				if (CollectionUtils.isNotEmpty(objectiveIds)) {
					issueObjWhere.append("kr.").append("objective_id".toUpperCase()).append(" IN ( ")
							.append(String.join(",", Iterables.transform(objectiveIds, Functions.constant("?"))))
							.append(")");
					params.addAll(objectiveIds);
					issueObjWhere.append(" AND ");
				}

				issueObjWhere.append("kra.").append("action_type".toUpperCase()).append(" = ?");
				params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kra.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				issueObjWhere.append(" AND ");
				issueObjWhere.append("kra.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

				query.where(issueObjWhere.toString(), params.toArray());

				// Query for total count
				String countSql = query.getSql(KeyResultActionEntity.class, true);
				// The DISTINCT counts unique action issue ids over the joined rows, so one issue
				// reached through several actions is counted once.
				countSql = countSql.replace("*",
						"DISTINCT kra." + query.processId("issue_id".toUpperCase()));

				// Query for actual data
				query.limit(pageable.getPageSize()).offset((int) pageable.getOffset()).distinct();
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("issue_id".toUpperCase()).append(" ASC");
				query.order(orderClause.toString());
				String sql = query.getSql(KeyResultActionEntity.class);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, 1004, 1007)) {
					query.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if (totalRows > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, 1004, 1007)) {
							query.setParameters(stmt);
							query.setQueryStatementProperties(stmt);

							try (ResultSet rs = stmt.executeQuery()) {
								query.setQueryResultSetProperties(rs);

								while (rs.next()) {
									issueIds.add(rs.getLong(1));
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in findLinkedActionIssueIdsByObjectiveIds", e);
			}

			return new PageImpl(issueIds, pageable, totalRows);
		});
	}

	/**
	 * Not paged. Ids are not de-duplicated, so an issue linked from several key results in the
	 * cycle appears once per key result.
	 */
	public List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId) {
		List<Object> params = new ArrayList<>();
		Query query = Query.select().from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

		StringBuilder on = new StringBuilder();
		on.append("kr.").append("objective_id".toUpperCase());
		on.append(" = ");
		on.append("o.").append("id".toUpperCase());
		query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

		StringBuilder cycleIssueWhere = new StringBuilder();
		cycleIssueWhere.append("o.").append("objective_cycle_id".toUpperCase()).append(" = ? ");
		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("okr_type".toUpperCase()).append(" = ? ");
		params.add(cycleId);
		params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		cycleIssueWhere.append(" AND ");
		cycleIssueWhere.append("kr.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

		query.where(cycleIssueWhere.toString(), params.toArray());
		KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);

		// Arrays.asList never returns null, so the Optional wrapper has no effect. The null filter
		// repeats the IS NOT NULL condition already in the query.
		return Optional.ofNullable(Arrays.asList(entities)).orElse(Collections.emptyList()).stream()
				.filter(k -> k.getIssueId() != null).map(KeyResultEntity::getIssueId).collect(Collectors.toList());
	}

	/**
	 * Returns issue ids of live actions whose key result and objective are also live and belong to
	 * the cycle. Duplicates are kept, as in findLinkedIssueIdsByCycle.
	 */
	public List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId) {
		List<Object> params = new ArrayList<>();

		Query query = Query.select().from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

		StringBuilder on = new StringBuilder();
		on.append("kra.").append("key_result_id".toUpperCase());
		on.append(" = ");
		on.append("kr.").append("id".toUpperCase());
		query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

		StringBuilder actionCycleObjon = new StringBuilder();
		actionCycleObjon.append("kr.").append("objective_id".toUpperCase());
		actionCycleObjon.append(" = ");
		actionCycleObjon.append("o.").append("id".toUpperCase());
		query.join(ObjectiveEntity.class, actionCycleObjon.toString()).alias(ObjectiveEntity.class, "o");

		StringBuilder actionCycleWhere = new StringBuilder();
		actionCycleWhere.append("o.").append("objective_cycle_id".toUpperCase()).append(" = ? ");
		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("action_type".toUpperCase()).append(" = ? ");
		params.add(cycleId);
		params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kr.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);

		actionCycleWhere.append(" AND ");
		actionCycleWhere.append("kra.").append("issue_id".toUpperCase()).append(" IS NOT NULL ");

		query.where(actionCycleWhere.toString(), params.toArray());
		KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);

		return Optional.ofNullable(Arrays.asList(entities)).orElse(Collections.emptyList()).stream()
				.filter(k -> k.getIssueId() != null).map(KeyResultActionEntity::getIssueId).collect(Collectors.toList());
	}

	/**
	 * True when at least one live link row joins this exact link and source pair. Soft-deleted
	 * duplicates are ignored.
	 */
	public boolean isLinkExists(Long companyId, Long linkId, Long sourceId) {
		List<Object> params = new ArrayList<>();
		StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ");
		params.add(linkId);

		qStr.append(" AND ");
		qStr.append("source_id".toUpperCase()).append(" = ? ");
		params.add(sourceId);

		qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);

		Query query = Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());

		return ao.count(KeyResultLinkEntity.class, query) > 0;
	}
}
