/*
 * Pairs each command constant with the text that identifies it, and resolves text back to a
 * constant.
 */
package com.lantetia.apps.service.slack;

public enum CommandType {
	DIALOG_CONFIRMATION("dialog_submission"),LEAVE_VIEW_SUBMISSION("leave_view_submission"),OBJECTIVE_PUNCH_IN("interactive_message_punch_in"),
	APPROVE_LEAVE("block_actions_approve"),APPLY_LEAVE("block_actions_request_leave"),GET_BALANCE("block_actions_check_balance"),SEE_UPCOMING_HOLIDAYS("block_actions_see_upcoming_holidays"),
	REJECT_LEAVE("block_actions_reject"),FEEDBACK_COMMENT_ACTION("block_actions_feedback_comment_action"),FEEDBACK_VIEW_SUBMISSION("feedback_view_submission"),
	FEEDBACK_REQUEST_ACTION("block_actions_feedback_request_action"),FEEDBACK_REQUEST_SUBMISSION("feedbackReq_view_submission");
	
	private String text;

	CommandType(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Scans the constants in declaration order and compares ignoring case, so
	 * "BLOCK_ACTIONS_REJECT" yields REJECT_LEAVE. Null or unmatched text returns null instead of
	 * throwing.
	 */
	public static CommandType fromString(String text) {
		if (text != null) {
			for (CommandType b : CommandType.values()) {
				if (text.equalsIgnoreCase(b.text)) {
					return b;
				}
			}
		}
		return null;
	}
}
