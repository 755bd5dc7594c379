/*
 * Contract for review forms: create and update from a FormVo, load one form with an optional
 * converter configuration, page through forms with a filter, delete or detach a form, build a
 * usage report over a date range and users, and derive an export URL from a cloud and a server
 * URL.
 */
package com.lantetia.apps.persistence.dao.form;

import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Data access for review forms; every method takes companyId first to scope queries to one
 * company.
 */
public interface FormDao<T extends Form> {

    Form update(Long companyId, FormVo formVo);

    Form create(Long companyId, FormVo formVo);

    /**
     * Deprecated; the overload below also takes a FormConverterConfig.
     */
    @Deprecated
    Optional<Form> findById(Long companyId, Long id);

    Optional<Form> findById(Long companyId, Long id, FormConverterConfig formConverterConfig);

    Page<Form> findAll(Long companyId, Pageable pageable, FormFilter filter);

    void deleteForm(Long companyId, Long id);

    void detachForm(Long companyId, Form form);

    Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds, List<String> usernames);

    String getFormExportUrl(String cloudUrl, String serverUrl);
}
