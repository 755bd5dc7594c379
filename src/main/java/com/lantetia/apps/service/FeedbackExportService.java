/*
 * Declares one operation that fills an Apache POI HSSF workbook (the binary Excel format) with the
 * given feedback items under an export request, returning the workbook it was passed.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public interface FeedbackExportService {
	
	HSSFWorkbook exportFeedback(Long companyId, User loggedInUser, HSSFWorkbook workbook, List<Feedback> feedbacks,
			FeedbackExportRequest feedbackVo);
}
