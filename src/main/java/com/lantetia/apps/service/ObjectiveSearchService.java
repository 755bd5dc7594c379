package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceRptResponseVo;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * The Interface ObjectiveSearchService.
 */
public interface ObjectiveSearchService {
	
	/**
	 * Search.
	 *
	 * @param companyId the company id
	 * @param userId the user id
	 * @param pageable the pageable
	 * @param okrSearchVo the okr search vo
	 * @param objectiveConverterConfig 
	 * @return the search response
	 */
	SearchResponseVo search(Long companyId, Long userId, PageRequest pageable, ObjectiveViewVo okrSearchVo, ObjectiveConverterConfig objectiveConverterConfig);

	/**
	 * The second parameter is a user id (a Long) despite its name; this overload takes every
	 * criterion from the SearchRequestVo and has no paging argument.
	 */
	SearchResponseVo search(Long companyId, Long user, SearchRequestVo reqDTO);
	
	/**
	 * @param companyId
	 * @param user
	 * @param okrSearchVo
	 * @return
	 */
	List<Objective> searchObjectivesPicker(Long companyId, User user, ObjectiveViewVo okrSearchVo);

	/**
	 * @param companyId
	 * @param user
	 * @param pageRequest
	 * @param okrSearchVo
	 */
	SearchResponseVo searchObjectives(Long companyId, Long user, PageRequest pageRequest, ObjectiveViewVo okrSearchVo, ObjectiveConverterConfig objectiveConverterConfig);

	/**
	 * @param companyId
	 * @param name
	 * @param pageable
	 * @param objectiveId
	 * @param onlyActiveTeam 
	 * @param teamIds 
	 * @param includeRootTeam 
	 * @return
	 */
	List<Team> searchForTeamPicker(Long companyId, String name, Pageable pageable, Long objectiveId, Boolean onlyActiveTeam, List<Long> teamIds, boolean includeRootTeam);

	/**
	 * @param companyId
	 * @param userId
	 * @param pageRequest
	 * @return ServiceResponse<SearchResponseVo>
	 */
	ServiceResponse<SearchResponseVo> getCompanyOkrsOnSummary(Long companyId, Long userId, PageRequest pageRequest);
	
	/**
	 * Get activity stream
	 *
	 * @param companyId the company id
	 * @param user the user
	 * @param pageRequest the page request
	 * @return the activity stream
	 */
	Page<ActivityResponseVo<OKRActivity>> getActivityStream(Long companyId, User user, PageRequest pageRequest);

	/**
	 * Get Bulk Issue Hierarchy
	 * @param companyId
	 * @param user
	 * @param issueIds
	 * @return
	 */
	Map<Long, ObjectiveHierarchyVo> getBulkIssueHierarchy(Long companyId, User user, List<Long> issueIds);

	/**
	 * Get Bulk Objective Hierarchy
	 * @param companyId
	 * @param user
	 * @param objectiveIds
	 * @return
	 */
	Map<Long, ObjectiveHierarchyVo> getBulkObjectiveHierarchy(Long companyId, User user, List<Long> objectiveIds);

	/**
	 * Get Bulk KR Hierarchy
	 * @param companyId
	 * @param user
	 * @param keyResultIds
	 * @param alignWithChildKR 
	 * @return
	 */
	Map<Long, ObjectiveHierarchyVo> getBulkKrHierarchy(Long companyId, User user, List<Long> keyResultIds, boolean alignWithChildKR);

	/**
	 * @param companyId
	 * @param userId
	 * @return
	 */
	Optional<ObjectiveViewVo> getHieararchyFilterView(Long companyId, Long userId);

	/**
	 * @param companyId
	 * @param krId
	 * @param hierarchyFilter
	 * @return
	 */
	ObjectiveHierarchyVo getKrHierarchyView(Long companyId, Long krId, ObjectiveHierarchyFilter hierarchyFilter);
	
	/**
	 * Issue counterpart of getKrHierarchyView, built around a Jira issue id instead of a key
	 * result id.
	 */
	ObjectiveHierarchyVo getIssueHierarchyView(Long companyId, Long issueId, ObjectiveHierarchyFilter hierarchyFilter);
	
	/**
	 * Get Optimized hierarchy view
	 * @param companyId 
	 * @param user
	 * @param okrViewVo 
	 * @param alignWithChildKR 
	 * @return
	 */
	ObjectiveHierarchyVo getHierarchyView(Long companyId, User user, ObjectiveViewVo okrViewVo, boolean alignWithChildKR);

	
	/**
	 * @param companyId the company id
	 * @param userId the user id
	 * @param pageRequest the page request
	 * @return serviceResponse
	 */
	ServiceResponse<SearchResponseVo> getMyOkrsOnSummary(Long companyId, Long userId, PageRequest pageRequest);

	/**
	 * @param companyId the company id
	 * @param user the user
	 * @param teamId the team id
	 * @param pageRequest the page request
	 * @return serviceResponse
	 */
	ServiceResponse<SearchResponseVo> getMyTeamOkrsOnSummary(Long companyId, User user, Long teamId, PageRequest pageRequest);
	
	/**
	 * Get {@link Page<ObjectiveHistoryVo>} for specific objective history
	 *
	 * @param companyId
	 * @param user
	 * @param pageRequest
	 * @param okrHistoryFilter
	 * @param historyConverterConfig
	 * @return ServiceResponse<Page<ObjectiveHistoryVo>>
	 */
	public ServiceResponse<Page<ObjectiveHistoryVo>> getHistory(Long companyId, User user, Pageable pageRequest,
			HistoryFilter okrHistoryFilter, ObjectiveHistoryConverterConfig historyConverterConfig);

	/**
	 * Get Value Name By FieldName
	 * @param valueObj
	 * @param fieldName
	 * @return the string contain the value name
	 */
	default String getHistoryValueByFieldName(JsonElement valueObj, String fieldName) {
		// Built up across the whole value; for anything that is neither a JSON object nor a JSON
		// array (a plain primitive or JSON null), nothing is appended and an empty string is
		// returned.
		StringBuilder valStr = new StringBuilder();
		// Position among the JSON object elements only; non-object array entries are skipped
		// without advancing it, so the first object still counts as position zero.
		int count = 0;
		// search in object: e.g. OKR owner: { "name": "Sam Example", "id": 100 }
		if (valueObj.isJsonObject()) {
			// Takes the "name" member with no check of fieldName, so any field whose value is one
			// object yields that object's name.
			JsonObject valObj = (JsonObject) valueObj;
			// toString on a JSON string keeps its quotes, and every double quote is stripped,
			// including any inside the name itself. If the object has no "name" member, get
			// returns null and this line throws.
			valStr.append(valObj.get("name").toString().replace("\"", ""));
		}
		
		// search in array: e.g. multiusers shared with OKR: [ { "name": "Sam Example", "id": 100 }, ...]
		else if (valueObj.isJsonArray()) {
			// For an array, only "name" members of object elements are used; entries that are
			// primitives or nested arrays contribute nothing.
			JsonArray aArr = (JsonArray) valueObj;
			for (JsonElement obj : aArr) {
				if (obj.isJsonObject()) {
					JsonObject valObj = (JsonObject) obj;
					// The current count is passed before the increment, so the helper sees zero
					// for the first object and a positive value for every later one.
					getHistoryValueByFieldNameForArray(fieldName, valStr, count, valObj);
					count++;
				}
			}
		}
		
		// Example: [ {"name":"A"}, {"name":"B"} ] for "sharedUsers" gives "A, B"; the same array
		// for "singleSelectList" gives "A, " because later entries add only the separator.
		return valStr.toString();
	}

	/**
	 * Get history value for array
	 * @param fieldName
	 * @param valStr
	 * @param count
	 * @param valObj
	 */
	default void getHistoryValueByFieldNameForArray(String fieldName, StringBuilder valStr, int count,
			JsonObject valObj) {
		// Count zero means the first object element, so nothing precedes it and no separator is
		// written.
		if (count == 0) {
			// The first element's name is shown for single-select and single-user fields as well
			// as the multi-valued ones; for any other field name nothing is appended.
			if (fieldName.equals("labels") || fieldName.equals("owner") || fieldName.equals("sharedUsers")
					|| fieldName.equals("sharedTeams") || fieldName.equals("singleSelectList") || fieldName.equals("multiSelectList")
					|| fieldName.equals("singleUserPicker") || fieldName.equals("multiUserPicker")) {
				// Strips all double quotes from the JSON text of "name"; throws if "name" is
				// absent for a listed field.
				valStr.append(valObj.get("name").toString().replace("\"", ""));
			}
		} else {
			// Stays empty for field names outside the list below, which still receive the
			// separator.
			String tmpStr = "";
			// Unlike the first element, later ones are named only for multi-valued fields;
			// singleSelectList and singleUserPicker are left out of this list.
			if (fieldName.equals("labels") || fieldName.equals("owner") || fieldName.equals("sharedUsers")
					|| fieldName.equals("sharedTeams") || fieldName.equals("multiSelectList") || fieldName.equals("multiUserPicker")) {
				tmpStr = valObj.get("name").toString().replace("\"", "");
			}
			// The ", " separator is appended for every element after the first whatever the field
			// name, so an unlisted field gives "" then ", " then ", " for a three-object array.
			valStr.append(", ").append(tmpStr);
		}
	}

	/**
	 * This method is responsible to implement Cycle Status Compliance Report
	 * @param companyId
	 * @param user
	 * @param reqDTO
	 * @return CycleStatusComplianceRptResponseVo
	 */
	CycleStatusComplianceRptResponseVo getCycleStatusComplianceReport(Long companyId, User user,
			SearchRequestVo reqDTO);
}
