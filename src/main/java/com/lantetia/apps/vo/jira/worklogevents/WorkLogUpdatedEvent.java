/*
 * Subtype of WorkLogEvent marking an updated work log; adds no state.
 */
package com.lantetia.apps.vo.jira.worklogevents;

public class WorkLogUpdatedEvent extends WorkLogEvent {
}
