/*
 * Base holder for one WorkLog, shared by the created, deleted and updated subtypes, which add
 * nothing.
 */
package com.lantetia.apps.vo.jira.worklogevents;

import com.lantetia.apps.persistence.entity.worklog.WorkLog;

public class WorkLogEvent {

    private WorkLog workLog;

    public WorkLog getWorkLog(){
        return workLog;
    }

    public void setWorkLog(WorkLog workLog){
        this.workLog = workLog;
    }
}
