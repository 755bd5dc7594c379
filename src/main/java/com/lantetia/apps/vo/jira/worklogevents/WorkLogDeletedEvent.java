/*
 * Subtype of WorkLogEvent marking a deleted work log; adds no state.
 */
package com.lantetia.apps.vo.jira.worklogevents;

public class WorkLogDeletedEvent extends WorkLogEvent {
}
