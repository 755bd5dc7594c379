/*
 * Data-access contract for teams, plus static helpers that turn one field of a Gson JSON element
 * into display text. Through BaseDao the interface includes the name duplicate check, and it
 * covers team CRUD, membership, counts per team, logos held under an image key, child-team queries
 * and Jira group members. getValueByFieldName is the entry point for the helpers: it chooses a
 * conversion from the field name and the element kind, then delegates to checkNameAndDescription,
 * checkJiraGroups, getValueOfJiraGroups and getValuesFromJsonArray. None of the helpers touch
 * instance state, so they are called on the interface itself.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.TeamHistoryVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.directory.TeamVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TeamDao<T extends Team> extends BaseDao {

	Page<Team> findAll(Long companyId, TeamFilter filter, Pageable pageable);

	/**
	 * Deprecated; the findById overload that also takes a TeamConverterConfig is not.
	 */
	@Deprecated
	Optional<Team> findById(Long companyId, Long id);

	Page<User> findUsers(Long companyId, Long id, Pageable requestPageable);

	Team create(Long companyId, TeamVo teamVo);

	Team update(Long companyId, TeamVo teamVo);

	void delete(Long companyId, Long id);

	List<Team> searchForPicker(Long companyId, String searchText, Boolean externalTeams, Pageable pageable, List<Long> filterTeams, boolean topManager);

	void addUser(Long companyId, Long teamId, Long userId);

	void deleteUser(Long companyId, Long teamId, Long usersId);

	Map<Long, Long> findChildCounts(Long companyId, TeamFilter filter);

	Map<Long, Long> findUserCounts(Long companyId, TeamFilter filter);

	Map<Long, List<User>> findTeamUsersMap(Long companyId, TeamFilter filter);

	List<Team> findAllTeams(Long companyId, TeamConverterConfig teamConverterConfig);

	Team updateTeamLogoKey(Long companyId, Long id, String imageKey);

	/**
	 * findImageUrl, deleteImageUrl, updateImageUrl and getImageData take only a key, and a path
	 * prefix for the first, with no company id.
	 */
	Optional<String> findImageUrl(String pathPrefix, String key);

	void deleteImageUrl(String imageKey);

	void updateImageUrl(String key, String url);

	File getImageData(String key);

	boolean ifUserExists(Long companyId, Long id, Long usersId);

    Long findCount(Long companyId);

	Long findLabelAssoTeamCount(Long companyId, Long id);

	List<User> findUsers(Long companyId, List<Long> ids);

	void deleteAllUsers(Long companyId);

	void removeLead(Long companyId, Long id);

	boolean isGroupSynced(Long companyId, String name);

    List<Team> findGroupSyncedTeams(Long companyId, String accountId);

	List<Team> findAllGroupSyncedTeams(Long companyId, TeamConverterConfig teamConverterConfig);
	
	/**
	 * Get all child teams to the team id. If active value is passed, the method will return teams of that status
	 * @param companyId Company Id
	 * @param id Team Id whose child to be fetched
	 * @param active Status of team. Can be null.
	 */
    List<Team> getChildren(Long companyId, Long id, Boolean active);
    
    boolean isTeamWithoutTypePresent(Long companyId);
    
    public boolean isIndirectTL(Long companyId, Long teamId, Long childTeamId);

    public List<Long> getIndirectTeamsOfTL(Long companyId, Long id);

    public Team updateTeamStatus(Long companyId, TeamVo teamVO);
    
    Team findByExternalId(Long companyId, String externalId);
    
    Team findByName(Long companyId, String name);
    
    public void removeAllFromUnit(Long companyId, Long id);
    
    public void clearUnitData(Long companyId);

    /**
     * Move all teams and their users that are not in any unit to a given unit
     *
     * @param companyId
     * @param unitId
     */
    void moveAllToUnit(Long companyId, Long unitId);

	Optional<Team> findById(Long companyId, Long id, TeamConverterConfig config);

	Long findLabelNotAssoTeamCount(Long companyId);

	Team findByLogoKey(Long companyId, String key);
	
	public void synchJiraGroupUsers(Long companyId, Long id, List<User> users);

	/**
	 * teamId and loggedInUserId are passed through as given; the result is paged.
	 */
	Page<TeamHistoryVo> getHistory(Long companyId, Long teamId, Long loggedInUserId, Pageable pageable);
    
    /**
     * Checks run in order and the first match wins. name, description and externalId return
     * getAsString; isActive maps true to Yes and false to No; jiraGroups is decoded; any other
     * object yields its name member; any other array yields its members joined by commas. An
     * element that fits none of these, such as a JSON null, yields an empty string.
     */
    static String getValueByFieldName(JsonElement element, String fieldName) {
		String valStr = "";
		int count = 0;
		// Only primitives and objects qualify for the field-specific cases, so an array reaches
		// the generic array branch even when its field is name or jiraGroups.
		boolean isJsonPremitiveOrObject = element.isJsonPrimitive() || element.isJsonObject();

		if (checkNameAndDescription (fieldName, isJsonPremitiveOrObject)) {
			valStr = element.getAsString();
		} else if (fieldName.equals("isActive") && isJsonPremitiveOrObject) {
			// Matching is exact and case-sensitive, so a value such as TRUE or 1 leaves the result
			// empty.
			if (element.getAsString().equals("true")) {
				valStr = "Yes";
			}
			if (element.getAsString().equals("false")) {
				valStr = "No";
			}
		} else if (checkJiraGroups(fieldName, isJsonPremitiveOrObject)) {
			valStr = getValueOfJiraGroups(element, valStr);
		} else if (element.isJsonObject()) {
			JsonObject valObj = (JsonObject) element;
			// toString gives the JSON text with its quotes, and replace strips every double quote:
			// {"name":"Ops"} gives "Ops" and then Ops.
			valStr = valObj.get("name").toString().replace("\"", "");
		} else if (element.isJsonArray()) {
			// count numbers the elements from 0 so the helper knows whether to prepend a comma. It
			// advances for every element, including elements that are not objects and add nothing.
			for (JsonElement obj : (JsonArray) element) {
				valStr = getValuesFromJsonArray(obj, fieldName, valStr, count);
				count++;
			}
		}
		return valStr;
	}
	
	/**
	 * Field names are compared exactly and case-sensitively; the element-kind flag is computed
	 * once by the caller and passed in.
	 */
	static boolean checkNameAndDescription(String fieldName, boolean isJsonPremitiveOrObject) {
		return (fieldName.equals("name") || fieldName.equals("description") || fieldName.equals("externalId")) && isJsonPremitiveOrObject;
	}
	
	static boolean checkJiraGroups(String fieldName, boolean isJsonPremitiveOrObject) {
		return fieldName.equals("jiraGroups") && isJsonPremitiveOrObject;
	}

	/**
	 * Splits on commas, decodes each part with the basic Base64 decoder and joins the results with
	 * commas again, so two encoded parts give two decoded names separated by a single comma. A
	 * part that is not valid Base64 makes the decoder throw IllegalArgumentException.
	 */
	static String getValueOfJiraGroups(JsonElement element, String valStr) {
		String[] jiraGroups = element.getAsString().split(",");
		List<String> newJiraGroups = new ArrayList<>();
		for (String jg : jiraGroups) {
			// new String(byte[]) uses the platform default charset to turn the decoded bytes into
			// text.
			String grp = new String(Base64.getDecoder().decode(jg));
			newJiraGroups.add(grp);
		}
		if (CollectionUtils.isNotEmpty(newJiraGroups)) {
			valStr = String.join(",", newJiraGroups);
		}
		return valStr;
	}
	
	/**
	 * For an object element, takes label when the field is roles or role and name otherwise, with
	 * quotes stripped as in getValueByFieldName. Count 0 replaces valStr, and later counts append
	 * after a comma. Example: roles with [{"label":"Admin"},{"label":"Dev"}] gives Admin, then
	 * Admin,Dev. An element that is not an object leaves valStr unchanged.
	 */
	static String getValuesFromJsonArray(JsonElement obj, String fieldName, String valStr, int count) {
		if (obj.isJsonObject()) {
			JsonObject valObj = (JsonObject) obj;
			if (count == 0) {
				valStr = (fieldName.equals("roles") || fieldName.equals("role")) ? valObj.get("label").toString().replace("\"", "") : valObj.get("name").toString().replace("\"", "");
			} else {
				String tmpStr = (fieldName.equals("roles") || fieldName.equals("role")) ? valObj.get("label").toString().replace("\"", "") : valObj.get("name").toString().replace("\"", "");
				valStr = valStr + "," + tmpStr;
			}
		}
		return valStr;
	}
}
