/*
 * Holds the users who share one participant type in a notification, along with a behaviour string,
 * the matching event template and optional Slack messages. Identity rests only on participantType,
 * so a hash set of these objects keeps one group per type. Callers fill users through addUser or
 * setUsers and choose a template from a list by type. They can then copy emails in from an
 * account-id map before reading them back with getUsersEmails.
 */
package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ParticipantUsers {

	private Set<User> users;
	private Integer participantType;
	private String behaviour;
	private EventTemplate eventTemplate;

	/**
	 * Starts as an empty Optional, so the getter returns empty rather than null until a setter
	 * stores another value; the same holds for blockMessage.
	 */
	private Optional<SlackMessage> slackMessage = Optional.ofNullable(null);

	private Optional<BlockMessage> blockMessage = Optional.ofNullable(null);

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	/**
	 * Creates the set on the first add, so a group that never received setUsers still accepts
	 * users.
	 */
	public void addUser(User user) {
		if (this.users == null) {
			this.users = new HashSet<User>();
		}
		this.users.add(user);
	}

	public Integer getParticipantType() {
		return participantType;
	}

	public void setParticipantType(Integer participantType) {
		this.participantType = participantType;
	}

	public String getBehaviour() {
		return behaviour;
	}

	public void setBehaviour(String behaviour) {
		this.behaviour = behaviour;
	}

	public EventTemplate getEventTemplate() {
		return eventTemplate;
	}

	public void setEventTemplate(EventTemplate eventTemplate) {
		this.eventTemplate = eventTemplate;
	}

	/**
	 * Returns a fresh empty set when no users are held; otherwise it maps each user's email, and
	 * duplicate emails collapse into one.
	 */
	public Set<String> getUsersEmails() {
		Set<String> emails = new HashSet<>();
		if (users == null) {
			return emails;
		}
		return users.stream().map(User::getEmail).collect(Collectors.toSet());
	}

	// Picks the first template whose participant type matches this one.
	public void setEventTemplate(List<EventTemplate> eventTemplates) {
		// A null list does nothing, and when no template matches, the current template is kept.
		// participantType must be non-null once the loop runs, because equals is called on it.
		if (eventTemplates != null) {
			for (EventTemplate eventTemplate : eventTemplates) {
				if (this.participantType.equals(eventTemplate.getEventParticipant().getParticipantType())) {
					this.eventTemplate = eventTemplate;
					return;
				}
			}
		}
	}

	/**
	 * Looks up each user by account id and overwrites the email. A user whose account id has no
	 * entry gets the map's null result. The map must be non-null whenever users is.
	 */
	public void populateUsersEmail(Map<String, String> usersEmailMap) {
		if (users != null) {
			for (User thisUser : users) {
				String email = usersEmailMap.get(thisUser.getAccountId());
				thisUser.setEmail(email);
			}
		}
	}

	/**
	 * Hashes only participantType to agree with equals. Users and other fields are ignored, so
	 * changing them keeps the object findable in a hash set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((participantType == null) ? 0 : participantType.hashCode());
		return result;
	}

	/**
	 * Two groups with the same participant type are equal whatever users they hold, and two null
	 * types also count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParticipantUsers other = (ParticipantUsers) obj;
		if (participantType == null) {
			if (other.participantType != null)
				return false;
		} else if (!participantType.equals(other.participantType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ParticipantUsers [users=" + users + ", participantType=" + participantType + ", behaviour="
				+ behaviour + "]";
	}

	public Optional<SlackMessage> getSlackMessage() {
		return slackMessage;
	}

	public void setSlackMessage(Optional<SlackMessage> slackMessage) {
		this.slackMessage = slackMessage;
	}

	public Optional<BlockMessage> getBlockMessage() {
		return blockMessage;
	}

	public void setBlockMessage(Optional<BlockMessage> blockMessage) {
		this.blockMessage = blockMessage;
	}

}
