/*
 * Holds shared string names for entity persistence: snake-case column names, plus entries ending
 * in ENTITY_NAME that carry up_-prefixed store names. Comments group them by feature, but a name
 * such as ID, NAME or VALUE is one constant and is reused wherever that column appears.
 */
package com.lantetia.apps.persistence.entity;

/**
 * Constants to use for all entities in this package
 *
 * @see com.lantetia.apps.persistence.entity
 *
 */
public class EntityConstants {

  /**
   * ID, COMPANY_ID, CREATED and CREATED_BY are general columns not tied to one feature. CREATED
   * and CREATED_BY match the Auditable constants of the same names.
   */
  public static final String ID = "id";
  public static final String COMPANY_ID = "company_id";
  public static final String CREATED = "created";
  public static final String CREATED_BY = "created_by";
  public static final String ENTITY_ID = "entity_id";


  //ACTIVITY FEED
  public static final String ENTITY_TYPE = "entity_type";
  /**
   * USER_ID sits with the activity feed entries but is a plain column name usable by any entity.
   */
  public static final String USER_ID = "user_id";
  public static final String ACTVITY_ENTITY_NAME = "up_activity";
  public static final String ACTOR_ID = "actor_id";
  public static final String CHILD_ENTITY_ID = "child_entity_id";
  public static final String ACTIVITY_TYPE = "activity_type";
  public static final String INFO = "info";

  //Team HISTORY
  public static final String TEAM_HISTORY_ENTITY_NAME = "up_teams_history";
  /**
   * REV_ID, TEAM_ID, VALUE and ACTION go with the team history store named just above.
   */
  public static final String REV_ID = "rev_id";
  public static final String TEAM_ID = "team_id";
  public static final String VALUE = "value";
  public static final String ACTION = "action";

  //Dashboard Gadget
  public static final String GADGET_ENTITY_NAME = "up_gadgets";
  /**
   * Columns for the gadget store, including SEQUENCE and CONFIGURATION.
   */
  public static final String GADGET_KEY = "gadget_key";
  public static final String SEQUENCE = "sequence";
  public static final String CONFIGURATION = "configuration";
  public static final String DASHBOARD_ID = "dashboard_id";

  // Roles
  public static final String ROLE_ENTITY_NAME = "up_roles";
  /**
   * NAME and DESCRIPTION are listed under roles but are generic enough to appear in other
   * entities' mappings.
   */
  public static final String NAME = "name";
  public static final String LABEL = "label";
  public static final String IS_DEFAULT = "is_default";
  public static final String DELETED = "deleted";
  public static final String CAN_EDIT_PERM = "can_edit_permissions";
  public static final String DESCRIPTION = "description";
  public static final String IS_SYSTEM = "is_system";

  //Leave Tempo
  public static final String LEAVE_TEMPO_WORKLOG_ENTITY_NAME = "up_lev_tempo_worklog";
  public static final String TEMPO_WORKLOG_ID = "tempo_worklog_id";
  public static final String LEAVE_APPLICATION_ID = "leave_application_id";

  //Audit Log
  public static final String NETWORK_LOG_ENTITY_NAME = "up_network_logs";
  /**
   * The four network log columns line up one to one with the addLog parameters url, httpMethod,
   * request and response.
   */
  public static final String URL = "url";
  public static final String HTTP_METHOD = "http_method";
  public static final String REQUEST = "request";
  public static final String RESPONSE = "response";


  //FormSharing user details
  public static final String FORM_USERS_SHARING_ENTITY_NAME = "up_frm_usr_sharing";
  /**
   * FORM_ID is the only column listed for the form sharing store.
   */
  public static final String FORM_ID = "form_id";


  /**
   * Private constructor for utility class
   */
  private EntityConstants() {

  }

}
