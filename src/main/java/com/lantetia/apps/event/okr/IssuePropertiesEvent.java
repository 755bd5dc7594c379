/*
 * Carries the ids a listener needs to work on issue properties: the company, the logged-in
 * account, lists of issue, objective and key result ids, and a cycle id.
 */
package com.lantetia.apps.event.okr;

import java.util.List;
import java.util.Optional;

import org.springframework.context.ApplicationEvent;

public class IssuePropertiesEvent  extends ApplicationEvent {

	private static final long serialVersionUID = 227579586201272688L;
	private Long companyId;
	private String loggedInUserAccountId;
	private List<Long> issueIds;
	private List<Long> objectiveIds;
	private List<Long> krIds;
	private Long cycleId;
	
	public IssuePropertiesEvent(Long companyId, String loggedInUserAccountId, List<Long> issueIds, List<Long> objectiveIds, List<Long> krIds, Long cycleId) {

		// The company id doubles as the event source; a null id becomes 0L, because
		// ApplicationEvent rejects a null source.
		super(Optional.ofNullable(companyId).orElse(0L));
		this.companyId = companyId;
		this.loggedInUserAccountId = loggedInUserAccountId;
		this.issueIds = issueIds;
		this.objectiveIds = objectiveIds;
		this.krIds = krIds;
		this.cycleId = cycleId;
	}
	
	
	@Override
	public final Long getSource() {
		// The source is always the boxed Long set in the constructor, so this cast cannot fail.
		return (Long) super.getSource();
	}

	public Long getCompanyId() {
		return companyId;
	}

	public String getLoggedInUserAccountId() {
		return loggedInUserAccountId;
	}


	public Long getCycleId() {
		return cycleId;
	}


	public List<Long> getIssueIds() {
		return issueIds;
	}


	public List<Long> getObjectiveIds() {
		return objectiveIds;
	}


	public List<Long> getKrIds() {
		return krIds;
	}
}
