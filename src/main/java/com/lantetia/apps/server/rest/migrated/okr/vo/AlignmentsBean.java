/*
 * Carries two lists of ObjectiveLinkBean, contributesTo and receivesContributionFrom, serialized
 * as XML elements under the root element "alignments".
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alignments")
public class AlignmentsBean {

	/**
	 * Both lists stay null until a setter is called, and each getter returns the stored list
	 * itself, so a caller that changes it changes this bean.
	 */
	@XmlElement
	private List<ObjectiveLinkBean> contributesTo;
	
	@XmlElement
	private List<ObjectiveLinkBean> receivesContributionFrom;

	public List<ObjectiveLinkBean> getContributesTo() {
		return contributesTo;
	}

	public void setContributesTo(List<ObjectiveLinkBean> contributesTo) {
		this.contributesTo = contributesTo;
	}

	public List<ObjectiveLinkBean> getReceivesContributionFrom() {
		return receivesContributionFrom;
	}

	public void setReceivesContributionFrom(List<ObjectiveLinkBean> receivesContributionFrom) {
		this.receivesContributionFrom = receivesContributionFrom;
	}
}
