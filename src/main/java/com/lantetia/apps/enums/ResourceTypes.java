/*
 * Resource kinds; FeedbackCommentEvent matches stored resource-type strings against these constant
 * names.
 */
package com.lantetia.apps.enums;

public enum ResourceTypes {
  
  INDEPENDENT,
  ISSUE,
  OBJECTIVE,
  KEY_RESULT;

  private ResourceTypes() {}

}
