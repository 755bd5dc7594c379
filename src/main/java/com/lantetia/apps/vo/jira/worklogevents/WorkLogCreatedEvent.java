/*
 * Subtype of WorkLogEvent marking a created work log; adds no state.
 */
package com.lantetia.apps.vo.jira.worklogevents;

public class WorkLogCreatedEvent extends WorkLogEvent {
}
