/*
 * Declares leave operations used from Slack. Approving or rejecting a leave by id takes a token,
 * and each reports a ValidationResult. Per-user lookups cover balances, holidays, leave types,
 * leave policy and work week; some return tuples, and others return JSON nodes, either alone or in
 * maps keyed by string.
 */
package com.lantetia.apps.service.slack;

import com.lantetia.apps.vo.ValidationResult;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public interface LeaveCoreService {
	ValidationResult approve(String token, Long companyId, Long userId, Long leaveId);

	ValidationResult reject(String token, Long companyId, Long userId, Long leaveId);

	List<Triplet<Long, Float, String>> getBalance(Long companyId, Long applierId);
	List<Pair<String, String>> getHolidays(Long companyId, Long applierId);
	List<Pair<Long, String>> getLeaveTypes(Long companyId, Long applierId);
	Map<String, JsonNode> getHolidaysForUser(Long companyId, Long userId,String userType);
	Map<String, JsonNode> getLeavesForUser(Long companyId, Long userId,String userType);
	JsonNode getUserLeavePolicy(Long companyId, Long userId);
    JsonNode getWorkWeekScheme(Long companyId, Long userId);
}
