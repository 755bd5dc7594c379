/*
 * Stores and reads reports through Active Objects, turning ReportEntity rows into Report values
 * with TransformUtils and recording audit data through AOUtils with the injected authentication
 * context. Reports are soft-deleted: the duplicate check and findAll skip rows whose DELETED flag
 * is true, create writes the flag as false, and update may change it. Each method takes a
 * companyId but no query uses it. Column names are written as upper-cased literals.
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
	
	private Logger logger =  LoggerFactory.getLogger(ReportDaoImpl.class);
	
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;

	@Inject
    public ReportDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }
	
	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		// A null id becomes 0 so the id exclusion clause always has a value when a new, unsaved
		// report is checked.
		id = id == null ? 0 : id;
		
		// Case-insensitive name match among non-deleted reports, excluding the report itself
		Query q = Query.select()
				.where("deleted".toUpperCase() + " = ? " + " AND LOWER(" + '"' 
						+ "name".toUpperCase() + '"' + ") = ? " + " AND "
						+ "id".toUpperCase() + " != ? ", false, name.toLowerCase(), id);

		int total = ao.count(ReportEntity.class, q);

		return (total > 0 ) ;
	}

	@Override
	public Page<Report> findAll(Long companyId, Pageable pageable) {
		Query where = Query.select().where("deleted".toUpperCase() + " = ? ", false);
		// The count is taken before offset and limit are set, so total covers every non-deleted
		// row: with 45 rows, page size 20 and offset 40, five entities are fetched while total
		// stays 45.
		int total = ao.count(ReportEntity.class, where);
		if(pageable != null) {
			where.offset((int) pageable.getOffset());
			where.limit(pageable.getPageSize());
		}
		
		ReportEntity[] entities = ao.find(ReportEntity.class, where); 
		List<ReportEntity> lst = Arrays.asList(entities); 
		List<Report> collect = lst.stream().map(uEntity -> TransformUtils.toReportImpl(uEntity)).collect(Collectors.toList());
		
		// With no pageable, all non-deleted rows come back as one unpaged page.
		Page<Report> foundPage = pageable != null ? new PageImpl<Report>(collect, pageable, total)
				: new PageImpl<Report>(collect);
		return foundPage;
	}

	@Override
	public Report create(Long companyId, ReportVo reportVo) {	
		
		ReportEntity reportEntity = ao.create(ReportEntity.class, 
									new DBParam("name".toUpperCase(), reportVo.getName()),
									new DBParam("description".toUpperCase(), reportVo.getDescription()),
									new DBParam("deleted".toUpperCase(), false));
		
		// The caller's own vo is returned with the generated id copied onto it, rather than a
		// fresh read of the stored row.
		reportVo.setId(reportEntity.getId());
		AOUtils.setAuditInfoOnCreate(reportEntity, authContext);
		
		return reportVo;
	}

	@Override
	public Report update(Long companyId, ReportVo reportVo) {
		ReportEntity reportEntity = ao.get(ReportEntity.class, reportVo.getId());
		
		// If no row has this id, nothing is written, yet the vo is still returned, so callers see
		// no sign of the miss.
		if (reportEntity != null) {
			reportEntity.setName(reportVo.getName());
			reportEntity.setDescription(reportVo.getDescription());
			// A null deleted flag in the vo keeps the stored value instead of clearing it.
			reportEntity.setDeleted(reportVo.getDeleted() != null ? reportVo.getDeleted() :
				reportEntity.getDeleted());
			reportEntity.save();
			AOUtils.setAuditInfoOnModify(reportEntity, authContext);
		}
		return reportVo;
	}

	@Override
	public Optional<Report> findById(Long companyId, Long id) {
		// No deleted filter is applied here, so soft-deleted reports are still found by id.
		ReportEntity reportEntity = (ReportEntity) ao.get(ReportEntity.class, id);

		if (reportEntity != null) {
			return Optional.ofNullable(TransformUtils.toReportImpl(reportEntity));
		}

		return Optional.ofNullable(null);
	}
}
