/*
 * Bundles what a profile page needs: one User, the list of that user's direct reports, and the
 * profile attribute sections to show. All values are stored as given, as User and
 * ProfileAttributeSection interface references, and nothing is copied or filtered here.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;

import java.io.Serializable;
import java.util.List;

/**
 * A user's profile page: the user, their direct reports and the profile attribute sections the
 * viewer may see.
 */
public class UserProfileVo implements Serializable {

	private static final long serialVersionUID = 4414293940261180730L;

	private User user;
	private List<User> directReports;
	private List<ProfileAttributeSection> profileAttributeSections;

	public UserProfileVo() {
		super();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<User> getDirectReports() {
		return directReports;
	}

	public void setDirectReports(List<User> directReports) {
		this.directReports = directReports;
	}

	public List<ProfileAttributeSection> getProfileAttributeSections() {
		return profileAttributeSections;
	}

	public void setProfileAttributeSections(List<ProfileAttributeSection> profileAttributeSections) {
		this.profileAttributeSections = profileAttributeSections;
	}

}
