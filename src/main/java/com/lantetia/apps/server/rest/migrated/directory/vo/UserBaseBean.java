/*
 * JAXB-mapped holder, serialized under the root name userBase, that pairs two UserDetailsBean
 * values as the elements jiraInfo and upRaiseInfo, with nothing beyond getters and setters.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="userBase")
public class UserBaseBean {

	private @XmlElement UserDetailsBean jiraInfo;
	
	private @XmlElement UserDetailsBean upRaiseInfo;

	public UserDetailsBean getJiraInfo() {
		return jiraInfo;
	}

	public void setJiraInfo(UserDetailsBean jiraInfo) {
		this.jiraInfo = jiraInfo;
	}

	public UserDetailsBean getUpRaiseInfo() {
		return upRaiseInfo;
	}

	public void setUpRaiseInfo(UserDetailsBean upRaiseInfo) {
		this.upRaiseInfo = upRaiseInfo;
	}
	

}
