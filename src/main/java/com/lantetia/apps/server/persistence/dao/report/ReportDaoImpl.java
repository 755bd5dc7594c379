/*
 * Stores and reads report records through Active Objects, turning ReportEntity rows into Report
 * results with TransformUtils. The list query and the duplicate check ignore rows whose DELETED
 * flag is true, while lookup by id returns a row whatever its flag. Create and update write the
 * entity first and then record audit data through AOUtils, using the injected
 * AuthenticationContext.
 */
package com.lantetia.apps.server.persistence.dao.report;

import com.lantetia.apps.persistence.dao.report.ReportDao;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.ReportEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.report.ReportVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class ReportDaoImpl implements ReportDao<Report> {

	private Logger logger = LoggerFactory.getLogger(ReportDaoImpl.class);

	private final ActiveObjects ao;
	private final AuthenticationContext authContext;

	@Inject
	public ReportDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
	}

	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		// A null id becomes 0 so the "id != ?" clause still has a value to bind, which lets a
		// report without an id be checked against every non-deleted row.
		id = (id == null) ? 0L : id;
		// The name match ignores case because the column is lowered in SQL and the argument in
		// Java, so "Sales" matches a stored "SALES".
		Query q = Query.select().where(
				"" + "deleted".toUpperCase() + " = ? AND LOWER(" + '"'
						+ "name".toUpperCase() + '"' + ") = ? AND "
						+ "id".toUpperCase() + " != ? ",
				false, name.toLowerCase(), id);
		int total = ao.count(ReportEntity.class, q);
		return total > 0;
	}

	@Override
	public Page<Report> findAll(Long companyId, Pageable pageable) {
		Query where = Query.select().where(
				"" + "deleted".toUpperCase() + " = ? ", false);
		// The count is taken before offset and limit are set, so it covers all non-deleted rows;
		// with 25 rows and page size 10, page 2 gets offset 20, five entities and total 25.
		int total = ao.count(ReportEntity.class, where);
		if (pageable != null) {
			where.offset((int) pageable.getOffset());
			where.limit(pageable.getPageSize());
		}
		ReportEntity[] entities = ao.find(ReportEntity.class, where);
		List<ReportEntity> lst = Arrays.asList(entities);
		List<Report> collect = lst
				.stream()
				.map(uEntity -> TransformUtils
						.toReportImpl(uEntity))
				.collect(Collectors.toList());
		return pageable != null ? new PageImpl<Report>(collect, pageable, total) : new PageImpl<Report>(collect);
	}


	@Override
	public Report create(Long companyId, ReportVo reportVo) {

		ReportEntity reportEntity = ao.create(ReportEntity.class,
				new DBParam("name".toUpperCase(), reportVo.getName()),
				new DBParam("description".toUpperCase(), reportVo.getDescription()),
				new DBParam("deleted".toUpperCase(), false));
		// The generated id goes back into the VO, and that VO is what the method returns, so the
		// caller's ReportVo must also be a Report.
		reportVo.setId(reportEntity.getId());

		AOUtils.setAuditInfoOnCreate(reportEntity, authContext);

		return (Report) reportVo;
	}


	@Override
	public Report update(Long companyId, ReportVo reportVo) {

		ReportEntity reportEntity = ao.get(ReportEntity.class, reportVo.getId());

		// When no row has this id, nothing is written, but the VO is still returned.
		if (reportEntity != null) {
			reportEntity.setName(reportVo.getName());
			reportEntity.setDescription(reportVo.getDescription());
			// A null deleted flag keeps the stored value, so an update that leaves it out neither
			// deletes nor restores the report.
			reportEntity.setDeleted(reportVo.getDeleted() != null ? reportVo.getDeleted()
					: reportEntity.getDeleted());
			reportEntity.save();

			AOUtils.setAuditInfoOnModify(reportEntity, authContext);
		}

		return (Report) reportVo;
	}


	@Override
	public Optional<Report> findById(Long companyId, Long id) {
		ReportEntity reportEntity = ao.get(ReportEntity.class, id);
		if (reportEntity != null) {
			// ao.get does not check DELETED, so soft-deleted reports are returned here as well.
			return Optional.ofNullable((Report)TransformUtils.toReportImpl(reportEntity));
		}
		return Optional.ofNullable(null);
	}
}
