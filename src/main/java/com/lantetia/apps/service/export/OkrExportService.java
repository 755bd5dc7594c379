/*
 * Declares a single operation that fills an Apache POI HSSF workbook with a company's objectives
 * for a given user, view and sort, and returns the workbook.
 */
package com.lantetia.apps.service.export;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.data.domain.Sort;

public interface OkrExportService {

    public HSSFWorkbook exportOkrs(final Long companyId, final User user, HSSFWorkbook workbook, final ObjectiveViewVo viewVo, final Sort sort);

}
