/*
 * Carries one notification's recipients, grouped by participant type, together with the acting
 * user, the event id, the company id and a free-form parameter map. The query methods walk every
 * group's user set to collect ids or account ids. excludeUsers prunes those sets, so calling it
 * before the collectors changes what they return. All three methods skip groups whose user set is
 * null.
 */
package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.UserVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Notification {

	/**
	 * Every looping method assumes this is non-null. Because ParticipantUsers equality looks only
	 * at the participant type, the set holds one group per type.
	 */
	private Set<ParticipantUsers> participantUsers;
	private UserVo actor;
	private Long eventId;
	private Long companyId;
	private Map<String, Object> paramsMap;

	public Notification(Set<ParticipantUsers> participantUsers, UserVo actor, Long eventId, Long companyId, Map<String, Object> paramsMap) {
		this.participantUsers = participantUsers;
		this.actor = actor;
		this.eventId = eventId;
		this.companyId = companyId;
		this.paramsMap = paramsMap;
	}

	public Set<ParticipantUsers> getParticipantUsers() {
		return participantUsers;
	}

	public Long getEventId() {
		return eventId;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public Map<String, Object> getParamsMap() {
		return paramsMap;
	}

	public void setParticipantUsers(Set<ParticipantUsers> participantUsers) {
		this.participantUsers = participantUsers;
	}

	public UserVo getActor() {
		return actor;
	}

	public void setActor(UserVo actor) {
		this.actor = actor;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public void setParamsMap(Map<String, Object> paramsMap) {
		this.paramsMap = paramsMap;
	}

	/**
	 * Flattens all groups into a list without de-duplication and skips users with a null id.
	 * Example: groups holding ids {1,2} and {2,3} give four ids, with 2 appearing twice.
	 */
	public List<Long> getAllUserIds() {
		List<Long> userIds = new ArrayList<Long>();
		for (ParticipantUsers participantUsers : this.participantUsers) {
			Set<User> users = participantUsers.getUsers();
			if (users != null) {
				for (User user : users) {
					if (user.getId() != null) {
						userIds.add(user.getId());
					}
				}
			}
		}
		return userIds;
	}



	/**
	 * Unlike getAllUserIds, this collects into a set, so repeated account ids collapse; null and
	 * empty account ids are dropped.
	 */
	public Set<String> getAllUserAccountIds() {
		Set<String> ids = new HashSet<>();
		for (ParticipantUsers participantUsers : this.participantUsers) {
			Set<User> users = participantUsers.getUsers();
			if (users != null) {
				for (User user : users) {
					if (user.getAccountId() != null && !user.getAccountId().isEmpty()) {
						ids.add(user.getAccountId());
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Gives each group a new filtered set instead of removing users in place; a null userIds list
	 * leaves everything untouched. Example: a group {1,2,3} with userIds [2] becomes {1,3}. The
	 * enclosing set stays consistent because a group's hash depends only on its participant type.
	 */
	public void excludeUsers(List<Long> userIds) {
		for (ParticipantUsers participantUsers : this.participantUsers) {
			Set<User> users = participantUsers.getUsers();
			if (users != null && userIds != null) {
				Set<User> filteredUser = users.stream().filter(user -> !userIds.contains(user.getId())).collect(Collectors.toSet());
				participantUsers.setUsers(filteredUser);
			}
		}
	}

	@Override
	public String toString() {
		return "Notification [participantUsers=" + participantUsers + ", actor=" + actor + ", eventId=" + eventId
				+ ", companyId=" + companyId + "]";
	}

}
