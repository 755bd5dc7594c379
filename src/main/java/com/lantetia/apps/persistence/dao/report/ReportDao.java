/*
 * Declares company-scoped report storage: paged listing through a Spring Data Pageable, creation
 * and update from a ReportVo, and lookup by ID that returns an Optional.
 */
package com.lantetia.apps.persistence.dao.report;

import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.report.Report;
import com.lantetia.apps.vo.report.ReportVo;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ReportDao<T extends Report> extends BaseDao {

    Page<T> findAll(Long companyId, Pageable pageable);

    T create(Long companyId, ReportVo reportVo);

    T update(Long companyId, ReportVo reportVo);

    Optional<T> findById(Long companyId, Long id);
}
