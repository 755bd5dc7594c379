// Stand-in for the outside leave module's LeaveCoreService: leave types, holidays and work week from leave-data.properties, leave requests held in memory.
package com.lantetia.apps.service.slack;

import com.lantetia.apps.service.slack.events.LeaveSlackCreationEvent;
import com.lantetia.apps.vo.ValidationResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class StandInLeaveCoreService implements LeaveCoreService {

	public static final String DATA_FILE = "/leave-data.properties";

	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private final Map<Long, String> leaveTypeNames = new TreeMap<>();
	private final Map<Long, Float> leaveTypeDays = new TreeMap<>();
	private final TreeMap<LocalDate, String> holidays = new TreeMap<>();
	private final List<DayOfWeek> workingDays = new ArrayList<>();
	private final String policyName;
	private final String workWeekName;
	/** Leave requests by id: companyId, userId, leaveTypeId, from, to, reason, status, approverId, comment. */
	private final Map<Long, ObjectNode> leaves = new ConcurrentHashMap<>();
	private final AtomicLong nextLeaveId = new AtomicLong(1);

	public StandInLeaveCoreService() {
		Properties data = new Properties();
		try (InputStream in = StandInLeaveCoreService.class.getResourceAsStream(DATA_FILE)) {
			if (in != null) {
				data.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		data.stringPropertyNames().forEach(key -> {
			String[] value = data.getProperty(key).split("\\|");
			if (key.startsWith("leaveType.")) {
				Long id = Long.valueOf(key.substring(10));
				leaveTypeNames.put(id, value[0].trim());
				leaveTypeDays.put(id, Float.valueOf(value[1].trim()));
			} else if (key.startsWith("holiday.")) {
				holidays.put(LocalDate.parse(key.substring(8)), value[0].trim());
			}
		});
		policyName = data.getProperty("policy", "").trim();
		String[] workWeek = data.getProperty("workWeek", "|").split("\\|");
		workWeekName = workWeek[0].trim();
		for (String day : workWeek[1].split(",")) {
			if (!day.isBlank()) {
				workingDays.add(DayOfWeek.valueOf(day.trim()));
			}
		}
	}

	/** The leave module records the request made from the Slack leave dialog, waiting for approval. */
	@EventListener
	public void onLeaveSlackCreation(LeaveSlackCreationEvent event) {
		JsonNode values = (JsonNode) event.getSource();
		String[] meta = event.getPrivateMetaData().split("~");
		String leaveType = values.path("leave_type_select").path("leave_type_action").path("selected_option")
				.path("value").asText();
		ObjectNode leave = JSON.objectNode();
		leave.put("id", nextLeaveId.getAndIncrement());
		leave.put("companyId", Long.valueOf(meta[1]));
		leave.put("userId", Long.valueOf(meta[3]));
		leave.put("leaveTypeId", Long.valueOf(leaveType.substring(leaveType.lastIndexOf('_') + 1)));
		leave.put("from", values.path("leave_start_date").path("start_date_action").path("selected_date").asText());
		leave.put("to", values.path("leave_end_date").path("end_date_action").path("selected_date").asText());
		leave.put("reason", values.path("leave_reason").path("leave_reason_action").path("value").asText(null));
		leave.put("status", "PENDING");
		leaves.put(leave.get("id").asLong(), leave);
	}

	// The Slack commands pass (comment, leave id, company id, approver id) in this order.
	@Override
	public ValidationResult approve(String comment, Long leaveId, Long companyId, Long approverId) {
		return decide("APPROVED", comment, leaveId, companyId, approverId);
	}

	@Override
	public ValidationResult reject(String comment, Long leaveId, Long companyId, Long approverId) {
		return decide("REJECTED", comment, leaveId, companyId, approverId);
	}

	private synchronized ValidationResult decide(String status, String comment, Long leaveId, Long companyId,
			Long approverId) {
		ValidationResult result = new ValidationResult();
		ObjectNode leave = leaves.get(leaveId);
		if (leave == null || leave.get("companyId").asLong() != companyId) {
			result.addErrorMessage("Leave request not found");
		} else if (!"PENDING".equals(leave.get("status").asText())) {
			result.addErrorMessage("This leave request is already " + leave.get("status").asText().toLowerCase());
		} else {
			leave.put("status", status);
			leave.put("approverId", approverId);
			leave.put("comment", comment);
		}
		return result;
	}

	/** Per leave type: id, days per year less the working days of approved leaves, name. */
	@Override
	public List<Triplet<Long, Float, String>> getBalance(Long companyId, Long applierId) {
		List<Triplet<Long, Float, String>> balance = new ArrayList<>();
		leaveTypeNames.forEach((id, name) -> {
			float taken = 0;
			for (JsonNode leave : getLeavesForUser(companyId, applierId, null).values()) {
				if (leave.get("leaveTypeId").asLong() == id && "APPROVED".equals(leave.get("status").asText())) {
					taken += workingDaysBetween(LocalDate.parse(leave.get("from").asText()),
							LocalDate.parse(leave.get("to").asText()));
				}
			}
			balance.add(Triplet.with(id, leaveTypeDays.get(id) - taken, name));
		});
		return balance;
	}

	private long workingDaysBetween(LocalDate from, LocalDate to) {
		return from.datesUntil(to.plusDays(1))
				.filter(day -> workingDays.contains(day.getDayOfWeek()) && !holidays.containsKey(day)).count();
	}

	/** Upcoming holidays: date (yyyy-MM-dd) and name. */
	@Override
	public List<Pair<String, String>> getHolidays(Long companyId, Long applierId) {
		List<Pair<String, String>> result = new ArrayList<>();
		holidays.tailMap(LocalDate.now(), true).forEach((day, name) -> result.add(Pair.with(day.toString(), name)));
		return result;
	}

	@Override
	public List<Pair<Long, String>> getLeaveTypes(Long companyId, Long applierId) {
		List<Pair<Long, String>> result = new ArrayList<>();
		leaveTypeNames.forEach((id, name) -> result.add(Pair.with(id, name)));
		return result;
	}

	@Override
	public Map<String, JsonNode> getHolidaysForUser(Long companyId, Long userId, String userType) {
		Map<String, JsonNode> result = new LinkedHashMap<>();
		holidays.forEach((day, name) -> result.put(day.toString(), JSON.objectNode().put("date", day.toString()).put("name", name)));
		return result;
	}

	@Override
	public Map<String, JsonNode> getLeavesForUser(Long companyId, Long userId, String userType) {
		Map<String, JsonNode> result = new LinkedHashMap<>();
		new TreeMap<>(leaves).forEach((id, leave) -> {
			if (leave.get("companyId").asLong() == companyId && leave.get("userId").asLong() == userId) {
				result.put(String.valueOf(id), leave);
			}
		});
		return result;
	}

	@Override
	public JsonNode getUserLeavePolicy(Long companyId, Long userId) {
		ObjectNode policy = JSON.objectNode().put("name", policyName);
		ArrayNode types = policy.putArray("leaveTypes");
		leaveTypeNames.forEach((id, name) -> types.addObject().put("id", id).put("name", name).put("days", leaveTypeDays.get(id)));
		return policy;
	}

	@Override
	public JsonNode getWorkWeekScheme(Long companyId, Long userId) {
		ObjectNode scheme = JSON.objectNode().put("name", workWeekName);
		ArrayNode days = scheme.putArray("workingDays");
		workingDays.forEach(day -> days.add(day.name()));
		return scheme;
	}
}
