/*
 * Groups one history revision with the field changes recorded in it, for display in an objective's
 * history. getDisplayDate prefers a string that was set explicitly. Otherwise it formats the
 * creation date of the revision on each call, and returns null when neither is present.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;

import java.util.Date;
import java.util.List;

public class ObjectiveHistoryVo {

	private HistoryRevisionVo historyRevision;
	private UserVo createdBy;
	private Date created;
	private String displayDate;
	private List<ObjectiveHistoryItemVo> historyItems;
	private Long companyId; 
	
    public ObjectiveHistoryVo(){}
	/**
	 * Only the revision and its items are set here. createdBy, created, displayDate and companyId
	 * stay null until set.
	 */
	public ObjectiveHistoryVo(HistoryRevisionVo historyRevision, List<ObjectiveHistoryItemVo> historyItems){
		this.historyRevision=historyRevision;
		this.historyItems=historyItems;
	}
	
	public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
    
    public HistoryRevisionVo getHistoryRevision() {
		return historyRevision;
	}
	public void setHistoryRevision(HistoryRevisionVo historyRevision) {
		this.historyRevision = historyRevision;
	}
	public UserVo getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(UserVo createdBy) {
		this.createdBy = createdBy;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	/**
	 * An explicit displayDate takes priority. Without one, the revision's creation date is
	 * formatted; the created field of this class is not used here.
	 */
	public String getDisplayDate() {
		return displayDate!=null?displayDate:(historyRevision!=null?DateFormatter.formatCompleteDate(historyRevision.getCreated()):null);
	}
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}
	public List<ObjectiveHistoryItemVo> getHistoryItems() {
		return historyItems;
	}
	public void setHistoryItems(List<ObjectiveHistoryItemVo> historyItems) {
		this.historyItems = historyItems;
	}
	
}
