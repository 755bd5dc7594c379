/*
 * Lists the application's events, each with a numeric id and a dotted name string. A static map
 * built when the class loads gives constant-time lookup from id to constant or to name. The ids
 * run from 1 to 45 in declaration order with no gaps.
 */
package com.lantetia.apps.event;

import java.util.HashMap;
import java.util.Map;

public enum EventEnum {

  LEAVE_APPLICATION_CREATED(1l,"com.lantetia.apps.event.leave.application.created"),
  USER_CREATED(2l,"com.lantetia.apps.event.user.created"),
  LEAVE_APPICATION_CREATED_PAST_DATE(3l,"com.lantetia.apps.event.leave.application.created.past.dated"),
  LEAVE_EDITED(4l,"com.lantetia.apps.event.leave.updates"),
  LEAVE_STATUS_UPDATED(5l,"com.lantetia.apps.event.leave.status.updated"),
  LEAVE_COMMENT_ADDED(6l,"com.lantetia.apps.event.leave.comment.updated"),
  LEAVE_COMMENT_EDITED(7l,"com.lantetia.apps.event.leave.comment.edited"),
  LEAVE_COMMENT_DELETED(8l,"com.lantetia.apps.event.leave.comment.deleted"),
  DEBIT_CREDIT_ADJUSTMENTS(9l,"com.lantetia.apps.event.leave.debit.credit.adjustments"),
  USER_EVENT(10l,"com.lantetia.apps.event.user.event"),
  USER_PROFILE_EDITED(11l,"com.lantetia.apps.event.user.profile.updates"),
  
  OKR_REMINDER(12l,"com.lantetia.apps.event.okr.reminder"),
  FORM_NOTIFICATION(13l,"com.lantetia.apps.event.form.notification"),
  EXPORT_DISTRIBUTION(14l,"com.lantetia.apps.event.form.export.distribution"),
  FORM_REMINDER(15l,"com.lantetia.apps.event.form.reminder"),
  FEEDBACK_SHARED(16l,"com.lantetia.apps.event.feedback.shared"),
  FEEDBACK_UPDATED(17l,"com.lantetia.apps.event.feedback.updates"),
  FEEDBACK_DELETED(18l,"com.lantetia.apps.event.feedback.deleted"),
	FEEDBACK_COMMENT_ADDED(19l,"com.lantetia.apps.event.feedback.comment.added"),
	FEEDBACK_COMMENT_UPDATE(20l,"com.lantetia.apps.event.feedback.comment.updates"),
	FEEDBACK_COMMENT_DELETED(21l,"com.lantetia.apps.event.feedback.comment.deleted"),
	FEEDBACK_REQUEST_ADDED(22l,"com.lantetia.apps.event.feedback.request.added"),
	OBJECTIVE_EDITED(23l,"com.lantetia.apps.event.okr.objective.updated"),
	KR_EDITED(24l,"com.lantetia.apps.event.okr.kr.updated"),
	OBJECTIVE_TAGGING(25l,"com.lantetia.apps.event.okr.objective.tag.user"),
	OBJECTIVE_COMMENT(26l,"com.lantetia.apps.event.okr.objective.comment"),
	OBJECTIVE_EXPORT(27l,"com.lantetia.apps.event.okr.export"),
	LEAVE_EXPORT(28l,"com.lantetia.apps.event.leave.export"),
	USER_LOGIN_CREATED(29l,"com.lantetia.apps.event.standalone.user.created"),
	USER_PASSWORD_RESET_REQUEST(30l,"com.lantetia.apps.event.standalone.user.password.reset"),
	KR_COMMENT(31l, "com.lantetia.apps.event.okr.kr.comment"),
	KR_TAGGING(32l, "com.lantetia.apps.event.okr.kr.tag.user"),
	USER_EXPORT(33l, "com.lantetia.apps.event.user.export"),
	USER_PASSWORD_VERIFICATION(34l,"com.lantetia.apps.event.standalone.user.password.verification.link"),
	FEEDBACK_EXPORT(35l,"com.lantetia.apps.event.feedback.export"),
	USAGE_REPORT_EXPORT(36l,"com.lantetia.apps.event.usage.report"),
	USER_INVITATION_REQUEST(37l,"com.lantetia.apps.event.standalone.user.invitation.link.sent"),
	MOVE_KEY_RESULT(38l,"com.lantetia.apps.event.okr.kr.move"),
	LEAVE_APPROVER_EDITED(39l,"com.lantetia.apps.event.leave.approver.updates"),
	CLONE_OKRS_SUCCESS(40l,"com.lantetia.apps.event.okr.clone.okrs.success"),
	CLONE_OKRS_FAIL(41l,"com.lantetia.apps.event.okr.clone.okrs.fail"),
	LEAVE_BALANCE_EXPORT(42l, "com.lantetia.apps.event.leave.balance.export"),
	FORM_COMMENT_ADDED(43l, "com.lantetia.apps.event.form.comment.added"),
	FORM_COMMENT_EDITED(44l, "com.lantetia.apps.event.form.comment.edited"),
	FORM_COMMENT_DELETED(45l, "com.lantetia.apps.event.form.comment.deleted");
  
  
  private final Long id;
  /**
   * This field is not final and has a setter. Each constant is a single instance for the whole
   * JVM, so a setName call changes the name every later reader sees, including the static getName
   * lookup.
   */
  private String name;
  private final static Map<Long, EventEnum> enumMap;

  static {
    // Filled once, during class initialisation, with one entry per constant, keyed by id.
    enumMap = new HashMap<>();
    for(EventEnum objEnum : EventEnum.values()) {
        enumMap.put(objEnum.getId(), objEnum);
    }
  }

  EventEnum(Long id,String name) {
    this.id= id;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  /**
   * Returns the dotted event string, not the constant's identifier that Enum.name() returns.
   */
  public String getName() {
      return name;
  }
  public void setName(String name) {
      this.name = name;
  }

  /**
   * Looks the constant up by id and reads its name field. For example, 16L returns
   * "com.lantetia.apps.event.feedback.shared". An unknown id or null returns null.
   */
  public static String getName(Long id) {
    String name = null;
    EventEnum eventEnum = enumMap.get(id);
    if(eventEnum != null) {
        name = eventEnum.name;
    }
    return name;
  }

  /**
   * Returns the constant for the id, or null when no constant has that id.
   */
  public static EventEnum getEnumById(Long id) {
      return enumMap.get(id);
  }


  }
