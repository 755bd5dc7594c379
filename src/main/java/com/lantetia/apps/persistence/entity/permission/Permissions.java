/*
 * Defines the contract for one stored permission record: a role, a module, an option, a company
 * and a Boolean flag, each reached through a getter and setter pair. Alongside the accessors it
 * holds a catalogue of string keys, grouped by area: form, feedback, company directory, OKR, leave
 * and calendar. The groups are a base key per action plus scoped variants that add a "_for_"
 * suffix. The constants at the end name the storage entity and its columns. No method here takes
 * or returns one of the keys, so the catalogue and the accessors are used separately.
 */
package com.lantetia.apps.persistence.entity.permission;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * When Jackson deserializes a value whose declared type is Permissions, this annotation makes it
 * build a PermissionsVo instead. The interface itself cannot be instantiated, so without the
 * annotation such input would fail. PermissionsVo must stay a subtype of Permissions for Jackson
 * to accept it.
 */
@JsonDeserialize(as = PermissionsVo.class)
public interface Permissions extends Auditable {

  /**
   * Fields in an interface are implicitly public static final. These are compile-time constant
   * strings, so any class that uses them compiles the literal into its own bytecode. After
   * changing a value, every caller must be recompiled or it keeps the old string. The form keys
   * share the prefix "prm_frm_", and their values use shorter words than the constant names.
   */
  String PRM_FORM_SHOW_TEMPLATE_TAB = "prm_frm_show_temp_tab";
  String PRM_FORM_CREATE_TEMPLATE = "prm_frm_create_temp";
  String PRM_FORM_VIEW_EDIT_TEMPLATE = "prm_frm_view_edit_temp";
  String PRM_FORM_SHOW_DISTRIBUTION_TAB = "prm_frm_show_dist_tab";
  String PRM_FORM_CREATE_DISTRIBUTION = "prm_frm_create_dist";
  String PRM_FORM_VIEW_EDIT_DISTRIBUTION = "prm_frm_view_edit_dist";
  String PRM_FORM_DELETE_DISTRIBUTION = "prm_frm_delete_dist";
  /**
   * Ends the first run of form keys. Unlike the entries above it, this key names no template or
   * distribution object.
   */
  String PRM_FORM_SHOW_MENU = "prm_frm_show_menu";

  /**
   * A second set of form base keys with no scope suffix. Edit and view appear here as separate
   * keys, next to the combined view_edit keys above, so each of the three strings is distinct.
   */
  String PRM_FORM_VIEW_RESPONSE = "prm_frm_view_response";
  String PRM_FORM_EDIT_TEMPLATE = "prm_frm_edit_temp";
  String PRM_FORM_VIEW_TEMPLATE = "prm_frm_view_temp";
  String PRM_FORM_DELETE_TEMPLATE = "prm_frm_delete_temp";
  String PRM_FORM_VIEW_DISTRIBUTION = "prm_frm_view_dist";
  String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE = "prm_frm_view_dist_respo";

  /**
   * Scoped keys are the base key with a suffix appended. For example, PRM_FORM_VIEW_EDIT_TEMPLATE
   * is "prm_frm_view_edit_temp", and adding "_for_creator" gives
   * "prm_frm_view_edit_temp_for_creator", this constant's value. The _FOR_ANY partner uses the
   * same base with "_for_any".
   */
  String PRM_FORM_VIEW_EDIT_TEMPLATE_FOR_CREATOR = "prm_frm_view_edit_temp_for_creator";
  String PRM_FORM_VIEW_EDIT_TEMPLATE_FOR_ANY = "prm_frm_view_edit_temp_for_any";

  String PRM_FORM_EDIT_TEMPLATE_FOR_CREATOR = "prm_frm_edit_temp_for_creator";
  String PRM_FORM_EDIT_TEMPLATE_FOR_ANY = "prm_frm_edit_temp_for_any";

  /**
   * The view-template scope set has four members rather than the usual pair. Besides creator and
   * any, it adds "_for_shared" and "_for_default_temp" suffixes.
   */
  String PRM_FORM_VIEW_TEMPLATE_FOR_CREATOR = "prm_frm_view_temp_for_creator";
  String PRM_FORM_VIEW_TEMPLATE_FOR_SHARED = "prm_frm_view_temp_for_shared";
  String PRM_FORM_VIEW_TEMPLATE_DEFAULT_TEMP = "prm_frm_view_temp_default_temp";
  String PRM_FORM_VIEW_TEMPLATE_FOR_ANY = "prm_frm_view_temp_for_any";

  String PRM_FORM_DELETE_TEMPLATE_FOR_CREATOR = "prm_frm_delete_temp_for_creator";
  String PRM_FORM_DELETE_TEMPLATE_FOR_ANY = "prm_frm_delete_temp_for_any";

  String PRM_FORM_VIEW_EDIT_DISTRIBUTION_FOR_CREATOR = "prm_frm_view_edit_dist_for_creator";
  String PRM_FORM_VIEW_EDIT_DISTRIBUTION_FOR_ANY = "prm_frm_view_edit_dist_for_any";

  String PRM_FORM_DELETE_DISTRIBUTION_FOR_CREATOR = "prm_frm_delete_dist_for_creator";
  String PRM_FORM_DELETE_DISTRIBUTION_FOR_ANY = "prm_frm_delete_dist_for_any";

  /**
   * One key whose suffix, "_for_creator_or_shared", names two conditions in a single string. The
   * declaration is split over two lines only for length; the value is one literal.
   */
  String PRM_FORM_VIEW_RESPONSE_FOR_CREATOR_OR_SHARED =
      "prm_frm_view_response_for_creator_or_shared";
  String PRM_FORM_VIEW_RESPONSE_FOR_ANY = "prm_frm_view_response_for_any";

  String PRM_FORM_VIEW_DISTRIBUTION_FOR_CREATOR = "prm_frm_view_dist_for_creator";
  String PRM_FORM_VIEW_DISTRIBUTION_FOR_ANY = "prm_frm_view_dist_for_any";

  /**
   * These extend the base "prm_frm_view_dist_respo" from the earlier group. Like every pair in
   * this block, the suffixes are "_for_creator" and "_for_any".
   */
  String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE_FOR_CREATOR = "prm_frm_view_dist_respo_for_creator";
  String PRM_FORM_VIEW_DISTRIBUTION_RESPONSE_FOR_ANY = "prm_frm_view_dist_respo_for_any";

  // FEEDBACK MODULE
  /* for giving feedback */
  String PRM_FEEDBACK_GIVE_CREATE = "prm_feed_give_create";
  /**
   * Feedback keys use the prefix "prm_feed_". This group is the give-side base set, and each
   * action here gets its own scoped variants further down.
   */
  String PRM_FEEDBACK_GIVE_VIEW = "prm_feed_give_view";
  String PRM_FEEDBACK_GIVE_EDIT = "prm_feed_give_edit";
  String PRM_FEEDBACK_GIVE_DELETE = "prm_feed_give_delete";
  /**
   * The edit-sharing base is a separate key from plain edit. Granting "prm_feed_give_edit" does
   * not produce this string.
   */
  String PRM_FEEDBACK_GIVE_EDIT_SHARING = "prm_feed_give_edit_sharing";

  /* For requesting feedback */
  String PRM_FEEDBACK_REQUEST_CREATE = "prm_feed_req_create";
  /**
   * Request-side base keys use "prm_feed_req_". This side has create, view and delete, with no
   * edit or edit-sharing entries.
   */
  String PRM_FEEDBACK_REQUEST_VIEW = "prm_feed_req_view";
  String PRM_FEEDBACK_REQUEST_DELETE = "prm_feed_req_delete";

  /* Others */
  String PRM_FEEDBACK_MANAGE = "prm_feed_manage";
  /**
   * These two feedback keys have no scoped variants in this interface.
   */
  String PRM_FEEDBACK_SHOW_MENU = "prm_feed_show_menu";

  /* For giving feedback */
  String PRM_FEEDBACK_GIVE_CREATE_FOR_ANY = "prm_feed_give_create_for_any";
  /**
   * Create scopes for giving feedback. The direct-manager value shortens its suffix to
   * "_for_dir_mngr", while the report and indirect-manager values spell their words in full. Code
   * that builds keys from the constant name instead of using the constant would miss this one.
   */
  String PRM_FEEDBACK_GIVE_CREATE_FOR_TEAM_MEMBER = "prm_feed_give_create_for_team_member";
  String PRM_FEEDBACK_GIVE_CREATE_FOR_DIRECT_MANAGER = "prm_feed_give_create_for_dir_mngr";
  String PRM_FEEDBACK_GIVE_CREATE_FOR_DIRECT_REPORTS = "prm_feed_give_create_for_direct_reports";
  String PRM_FEEDBACK_GIVE_CREATE_FOR_INDIRECT_MANAGERS =
      "prm_feed_give_create_for_indirect_managers";
  String PRM_FEEDBACK_GIVE_CREATE_FOR_INDIRECT_REPORTS =
      "prm_feed_give_create_for_indirect_reports";

  /**
   * View scopes for given feedback. These five suffixes (any, creator, shared, and the two
   * about_user manager forms) repeat for edit and delete below.
   */
  String PRM_FEEDBACK_GIVE_VIEW_FOR_ANY = "prm_feed_give_view_for_any";
  String PRM_FEEDBACK_GIVE_VIEW_FOR_CREATOR = "prm_feed_give_view_for_creator";
  String PRM_FEEDBACK_GIVE_VIEW_FOR_SHARED = "prm_feed_give_view_for_shared";
  /**
   * The about_user suffixes are longer than the other scopes. Their values keep the full words
   * "direct_manager" and "indirect_manager" instead of the shortened forms used elsewhere in the
   * feedback group.
   */
  String PRM_FEEDBACK_GIVE_VIEW_FOR_ABOUT_USER_DIRECT_MANAGER =
      "prm_feed_give_view_for_about_user_direct_manager";
  String PRM_FEEDBACK_GIVE_VIEW_FOR_ABOUT_USER_INDIRECT_MANAGER =
      "prm_feed_give_view_for_about_user_indirect_manager";

  /**
   * The edit scopes mirror the view scopes one for one. Each value swaps "view" for "edit" and
   * keeps the same suffix.
   */
  String PRM_FEEDBACK_GIVE_EDIT_FOR_ANY = "prm_feed_give_edit_for_any";
  String PRM_FEEDBACK_GIVE_EDIT_FOR_CREATOR = "prm_feed_give_edit_for_creator";
  String PRM_FEEDBACK_GIVE_EDIT_FOR_SHARED = "prm_feed_give_edit_for_shared";
  String PRM_FEEDBACK_GIVE_EDIT_FOR_ABOUT_USER_DIRECT_MANAGER =
      "prm_feed_give_edit_for_about_user_direct_manager";
  String PRM_FEEDBACK_GIVE_EDIT_FOR_ABOUT_USER_INDIRECT_MANAGER =
      "prm_feed_give_edit_for_about_user_indirect_manager";

  /**
   * The delete scopes repeat the same five suffixes over the base "prm_feed_give_delete".
   */
  String PRM_FEEDBACK_GIVE_DELETE_FOR_ANY = "prm_feed_give_delete_for_any";
  String PRM_FEEDBACK_GIVE_DELETE_FOR_CREATOR = "prm_feed_give_delete_for_creator";
  String PRM_FEEDBACK_GIVE_DELETE_FOR_SHARED = "prm_feed_give_delete_for_shared";
  String PRM_FEEDBACK_GIVE_DELETE_FOR_ABOUT_USER_DIRECT_MANAGER =
      "prm_feed_give_delete_for_about_user_direct_manager";
  String PRM_FEEDBACK_GIVE_DELETE_FOR_ABOUT_USER_INDIRECT_MANAGER =
      "prm_feed_give_delete_for_about_user_indirect_manager";

  /**
   * Edit-sharing scopes add a "_for_receiver" suffix, which the other give actions lack.
   */
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_ANY = "prm_feed_give_edit_sharing_for_any";
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_CREATOR = "prm_feed_give_edit_sharing_for_creator";
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_RECEIVER = "prm_feed_give_edit_sharing_for_receiver";
  /**
   * This value uses "prm_feed_give_edit_shar_" where its neighbours use
   * "prm_feed_give_edit_sharing_". A match on the longer prefix does not cover this key.
   */
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_SHARED = "prm_feed_give_edit_shar_for_shared";
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_ABOUT_USER_DIRECT_MANAGER =
      "prm_feed_give_edit_sharing_for_about_user_direct_manager";
  String PRM_FEEDBACK_GIVE_EDIT_SHARING_FOR_ABOUT_USER_INDIRECT_MANAGER =
      "prm_feed_give_edit_sharing_for_about_user_indirect_manager";

  /* For requesting feedback */
  String PRM_FEEDBACK_REQUEST_CREATE_FOR_ANY = "prm_feed_req_create_for_any";
  /**
   * The constant name ends in FOR_SELF, but its value ends in "_for_creator". Stored data and
   * lookups see only the value, so this is the string that must match.
   */
  String PRM_FEEDBACK_REQUEST_CREATE_FOR_SELF = "prm_feed_req_create_for_creator";
  String PRM_FEEDBACK_REQUEST_CREATE_FOR_TEAM_MEMBER = "prm_feed_req_create_for_team_member";
  String PRM_FEEDBACK_REQUEST_CREATE_FOR_DIRECT_REPORTS = "prm_feed_req_create_for_direct_reports";
  String PRM_FEEDBACK_REQUEST_CREATE_FOR_INDIRECT_REPORTS =
      "prm_feed_req_create_for_indirect_reports";

  /**
   * The request-view scopes add "_for_req_receiver" alongside any and creator.
   */
  String PRM_FEEDBACK_REQUEST_VIEW_FOR_ANY = "prm_feed_req_view_for_any";
  String PRM_FEEDBACK_REQUEST_VIEW_FOR_CREATOR = "prm_feed_req_view_for_creator";
  String PRM_FEEDBACK_REQUEST_VIEW_FOR_REQUEST_RECEIVER = "prm_feed_req_view_for_req_receiver";

  /**
   * Request delete has only the any and creator scopes.
   */
  String PRM_FEEDBACK_REQUEST_DELETE_FOR_ANY = "prm_feed_req_delete_for_any";
  String PRM_FEEDBACK_REQUEST_DELETE_FOR_CREATOR = "prm_feed_req_delete_for_creator";

  /**
   * Company directory keys use the prefix "prm_comp_dir_". Team and user actions are split into
   * separate create, edit, view and delete keys.
   */
  String PRM_COMP_DIR_CREATE_TEAM = "prm_comp_dir_create_team";
  String PRM_COMP_DIR_EDIT_TEAM = "prm_comp_dir_edit_team";
  String PRM_COMP_DIR_VIEW_TEAM = "prm_comp_dir_view_team";
  String PRM_COMP_DIR_DELETE_TEAM = "prm_comp_dir_delete_team";
  String PRM_COMP_DIR_MANAGE_UNITS = "prm_comp_dir_manage_units";
  String PRM_COMP_DIR_ADD_USERS = "prm_comp_dir_add_users";
  String PRM_COMP_DIR_EDIT_USERS = "prm_comp_dir_edit_users";
  String PRM_COMP_DIR_VIEW_USERS = "prm_comp_dir_view_users";
  /**
   * Editing a user's role is its own key, separate from general user editing.
   */
  String PRM_COMP_DIR_EDIT_USER_ROLE = "prm_comp_dir_edit_user_role";
  String PRM_COMP_DIR_MANAGE_DESIGNATION = "prm_comp_dir_manage_designation";
  String PRM_COMP_DIR_MANAGE_HRMS_SYNCH = "prm_comp_dir_manage_hrms_synch";
  /**
   * The last base key in the directory group. Only team edit, team delete and user edit get scoped
   * variants below.
   */
  String PRM_COMP_DIR_MANAGE_ROLES_PERMS = "prm_comp_dir_manage_roles_perms";

  /**
   * Team edit scopes: any, team_lead, team_member and indirect_team_lead. The same four suffixes
   * recur in the OKR team blocks.
   */
  String PRM_COMP_DIR_EDIT_TEAM_FOR_ANY = "prm_comp_dir_edit_team_for_any";
  String PRM_COMP_DIR_EDIT_TEAM_FOR_TEAM_LEAD = "prm_comp_dir_edit_team_for_team_lead";
  String PRM_COMP_DIR_EDIT_TEAM_FOR_TEAM_MEMBER = "prm_comp_dir_edit_team_for_team_member";
  String PRM_COMP_DIR_EDIT_TEAM_FOR_INDIRECT_TEAM_LEAD =
      "prm_comp_dir_edit_team_for_indirect_team_lead";

  /**
   * Team delete scopes repeat the four team suffixes over the base "prm_comp_dir_delete_team".
   */
  String PRM_COMP_DIR_DELETE_TEAM_FOR_ANY = "prm_comp_dir_delete_team_for_any";
  String PRM_COMP_DIR_DELETE_TEAM_FOR_TEAM_LEAD = "prm_comp_dir_delete_team_for_team_lead";
  String PRM_COMP_DIR_DELETE_TEAM_FOR_TEAM_MEMBER = "prm_comp_dir_delete_team_for_team_member";
  String PRM_COMP_DIR_DELETE_TEAM_FOR_INDIRECT_TEAM_LEAD =
      "prm_comp_dir_delete_team_for_indirect_team_lead";

  /**
   * User edit scopes. The self, any and indirect-manager values contain "_for_", but the
   * direct-manager value is "prm_comp_dir_edit_users_dir_mngr", with no "_for_".
   */
  String PRM_COMP_DIR_EDIT_USERS_FOR_ANY = "prm_comp_dir_edit_users_for_any";
  String PRM_COMP_DIR_EDIT_USERS_FOR_SELF = "prm_comp_dir_edit_users_for_self";
  String PRM_COMP_DIR_EDIT_USERS_FOR_DIRECT_MANAGER = "prm_comp_dir_edit_users_dir_mngr";
  String PRM_COMP_DIR_EDIT_USERS_FOR_INDIRECT_MANAGER = "prm_comp_dir_edit_users_for_indir_mngr";

  /**
   * These two keys are distinct strings, not a base-and-scope pair. Neither value is a prefix of
   * the other.
   */
  String PRM_COMP_DIR_SHOW_ONLY_ACTIVE_USERS = "prm_comp_dir_show_only_active_users";
  String PRM_COMP_DIR_SHOW_ALL_USERS = "prm_comp_dir_show_all_users";
  // OKR MODULE
  /* for managing OKR module */
  // START
  // Permissions for company unit level
  String PRM_OKR_MANAGE_SETTING = "prm_okr_manage_setting";
  /**
   * OKR keys use the prefix "prm_okr_". In the base set, the action comes first, then the level
   * (company, team or "indi"), then "obj" or "kr". For example, editing at team level for "kr"
   * gives "prm_okr_edit_team_kr".
   */
  String PRM_OKR_CREATE_COMPANY_OBJECTIVE = "prm_okr_create_company_obj";
  String PRM_OKR_CREATE_TEAM_OBJECTIVE = "prm_okr_create_team_obj";
  String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE = "prm_okr_create_indi_obj";
  String PRM_OKR_EDIT_COMPANY_OBJECTIVE = "prm_okr_edit_company_obj";
  String PRM_OKR_EDIT_TEAM_OBJECTIVE = "prm_okr_edit_team_obj";
  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE = "prm_okr_edit_indi_obj";
  String PRM_OKR_DELETE_COMPANY_OBJECTIVE = "prm_okr_delete_company_obj";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE = "prm_okr_delete_team_obj";
  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE = "prm_okr_delete_indi_obj";
  String PRM_OKR_VIEW_COMPANY_OBJECTIVE = "prm_okr_view_company_obj";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE = "prm_okr_view_team_obj";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE = "prm_okr_view_indi_obj";
  String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE = "prm_okr_punch_in_company_obj";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE = "prm_okr_punch_in_team_obj";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE = "prm_okr_punch_in_indi_obj";
  String PRM_OKR_REOPEN_COMPANY_OBJECTIVE = "prm_okr_reopen_company_obj";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE = "prm_okr_reopen_team_obj";
  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE = "prm_okr_reopen_indi_obj";
  /**
   * The "kr" base keys follow the same action_level pattern as the objective keys above. There is
   * no "kr" view or reopen key in this base set.
   */
  String PRM_OKR_CREATE_COMPANY_KR = "prm_okr_create_company_kr";
  String PRM_OKR_CREATE_TEAM_KR = "prm_okr_create_team_kr";
  String PRM_OKR_CREATE_INDIVIDUAL_KR = "prm_okr_create_indi_kr";
  String PRM_OKR_EDIT_COMPANY_KR = "prm_okr_edit_company_kr";
  String PRM_OKR_EDIT_TEAM_KR = "prm_okr_edit_team_kr";
  String PRM_OKR_EDIT_INDIVIDUAL_KR = "prm_okr_edit_indi_kr";
  String PRM_OKR_DELETE_COMPANY_KR = "prm_okr_delete_company_kr";
  String PRM_OKR_DELETE_TEAM_KR = "prm_okr_delete_team_kr";
  String PRM_OKR_DELETE_INDIVIDUAL_KR = "prm_okr_delete_indi_kr";
  String PRM_OKR_PUNCH_IN_COMPANY_KR = "prm_okr_punch_in_company_kr";
  String PRM_OKR_PUNCH_IN_TEAM_KR = "prm_okr_punch_in_team_kr";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR = "prm_okr_punch_in_indi_kr";
  /**
   * Comment and attachment keys carry no level segment. One key covers all three levels, while
   * objective and "kr" keys have a separate key per level.
   */
  String PRM_OKR_CREATE_COMMENT = "prm_okr_create_comment";
  String PRM_OKR_EDIT_COMMENT = "prm_okr_edit_comment";
  String PRM_OKR_DELETE_COMMENT = "prm_okr_delete_comment";
  String PRM_OKR_CREATE_ATTACH = "prm_okr_create_attach";
  String PRM_OKR_DELETE_ATTACH = "prm_okr_delete_attach";
  /**
   * The constant name spells REMAINDERS, but its value contains "reminders".
   */
  String PRM_OKR_MANAGE_KR_REMAINDERS = "prm_okr_manage_kr_reminders";
  /**
   * Add and delete share one key per level here, so a single grant covers both actions.
   */
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION = "prm_okr_add_delete_company_kr_action";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION = "prm_okr_add_delete_team_kr_action";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION = "prm_okr_add_delete_indi_kr_action";
  String PRM_OKR_CLOSE_COMPANY_OBJECTIVE = "prm_okr_close_company_obj";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE = "prm_okr_close_team_obj";
  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE = "prm_okr_close_indi_obj";
  String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES = "prm_okr_add_company_obj_grades";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES = "prm_okr_add_team_obj_grades";
  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES = "prm_okr_add_indi_obj_grades";
  /**
   * Editing grades has one key with no level, while adding grades has one per level.
   */
  String PRM_OKR_EDIT_OBJECTIVE_GRADES = "prm_okr_edit_obj_grades";
  // END
  // Permissions for user level
  // START
  //// Permission for objectives
  //// create
  //// START
  String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_create_team_obj_for_any";
  /**
   * User-level scopes begin here. Each is a base key from the block above plus a "_for_" suffix.
   * Create scopes cover only the team and "indi" levels.
   */
  String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER =
      "prm_okr_create_team_obj_for_team_member";
  String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_create_team_obj_for_team_lead";
  String PRM_OKR_CREATE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_create_team_obj_for_indirect_team_lead";

  /**
   * Individual create scopes use "_for_self", "_for_dir_mngr" and "_for_indir_mngr". Team scopes
   * use the team_member, team_lead and indirect_team_lead suffixes.
   */
  String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_create_indi_obj_for_any";
  String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_SELF = "prm_okr_create_indi_obj_for_self";
  String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_create_indi_obj_for_dir_mngr";
  String PRM_OKR_CREATE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_create_indi_obj_for_indir_mngr";
  //// END
  //// edit
  //// START
  String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_edit_company_obj_for_any";
  /**
   * Edit scopes at company level are any, owner and creator. Team and "indi" levels add their own
   * relation suffixes below.
   */
  String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_edit_company_obj_for_owner";
  String PRM_OKR_EDIT_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_company_obj_for_creator";

  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_edit_team_obj_for_any";
  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_edit_team_obj_for_owner";
  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_team_obj_for_creator";
  /**
   * These three team-relation suffixes appear only on team-level keys.
   */
  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_edit_team_obj_for_team_member";
  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_edit_team_obj_for_team_lead";
  String PRM_OKR_EDIT_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_edit_team_obj_for_indirect_team_lead";

  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_edit_indi_obj_for_any";
  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_edit_indi_obj_for_owner";
  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_edit_indi_obj_for_creator";
  /**
   * These manager-relation suffixes appear only on "indi" level keys.
   */
  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_edit_indi_obj_for_dir_mngr";
  String PRM_OKR_EDIT_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_edit_indi_obj_for_indir_mngr";
  //// END
  //// delete
  //// START
  String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_delete_company_obj_for_any";
  /**
   * Delete scopes repeat the edit layout exactly: three at company level, six at team level and
   * five at "indi" level.
   */
  String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_delete_company_obj_for_owner";
  String PRM_OKR_DELETE_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_company_obj_for_creator";

  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_delete_team_obj_for_any";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_delete_team_obj_for_owner";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_team_obj_for_creator";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_delete_team_obj_for_team_member";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_delete_team_obj_for_team_lead";
  String PRM_OKR_DELETE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_delete_team_obj_for_indirect_team_lead";

  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_delete_indi_obj_for_any";
  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_delete_indi_obj_for_owner";
  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_delete_indi_obj_for_creator";
  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_delete_indi_obj_for_dir_mngr";
  String PRM_OKR_DELETE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_delete_indi_obj_for_indir_mngr";
  //// END
  //// view
  //// START
  String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_view_company_obj_for_any";
  String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_view_company_obj_for_owner";
  String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_view_company_obj_for_creator";
  /**
   * The view scopes add an "_for_obj_level" suffix at each level. No other action in the OKR group
   * uses this suffix.
   */
  String PRM_OKR_VIEW_COMPANY_OBJECTIVE_FOR_OBJ_LEVEL = "prm_okr_view_company_obj_for_obj_level";

  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_view_team_obj_for_any";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_view_team_obj_for_owner";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_view_team_obj_for_creator";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_OBJ_LEVEL = "prm_okr_view_team_obj_for_obj_level";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_view_team_obj_for_team_member";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_view_team_obj_for_team_lead";
  String PRM_OKR_VIEW_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_view_team_obj_for_indirect_team_lead";

  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_view_indi_obj_for_any";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_view_indi_obj_for_owner";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_view_indi_obj_for_creator";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_OBJ_LEVEL = "prm_okr_view_indi_obj_for_obj_level";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_view_indi_obj_for_dir_mngr";
  String PRM_OKR_VIEW_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_view_indi_obj_for_indir_mngr";
  //// END
  //// Punch-in
  //// START
  String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_company_obj_for_any";
  /**
   * Punch-in scopes mirror the edit layout over the "prm_okr_punch_in_" base keys.
   */
  String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_company_obj_for_owner";
  String PRM_OKR_PUNCH_IN_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_punch_in_company_obj_for_creator";

  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_team_obj_for_any";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_team_obj_for_owner";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_punch_in_team_obj_for_creator";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_punch_in_team_obj_for_team_member";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_punch_in_team_obj_for_team_lead";
  String PRM_OKR_PUNCH_IN_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_punch_in_team_obj_for_indirect_team_lead";

  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_punch_in_indi_obj_for_any";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_punch_in_indi_obj_for_owner";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_CREATOR =
      "prm_okr_punch_in_indi_obj_for_creator";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_punch_in_indi_obj_for_dir_mngr";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_punch_in_indi_obj_for_indir_mngr";
  //// END
  //// Reopen
  //// START
  String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_reopen_company_obj_for_any";
  /**
   * Reopen scopes mirror the edit layout over the "prm_okr_reopen_" base keys.
   */
  String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_company_obj_for_owner";
  String PRM_OKR_REOPEN_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_company_obj_for_creator";

  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_reopen_team_obj_for_any";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_team_obj_for_owner";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_team_obj_for_creator";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_reopen_team_obj_for_team_member";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_reopen_team_obj_for_team_lead";
  String PRM_OKR_REOPEN_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD =
      "prm_okr_reopen_team_obj_for_indirect_team_lead";

  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_reopen_indi_obj_for_any";
  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_reopen_indi_obj_for_owner";
  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_reopen_indi_obj_for_creator";
  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER =
      "prm_okr_reopen_indi_obj_for_dir_mngr";
  String PRM_OKR_REOPEN_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER =
      "prm_okr_reopen_indi_obj_for_indir_mngr";
  //// END

  // Permission for KeyResults
  //// create
  //// START
  String PRM_OKR_CREATE_COMPANY_KR_FOR_ANY = "prm_okr_create_company_kr_for_any";
  /**
   * "kr" create scopes refer to the parent objective through "_for_obj_owner" and
   * "_for_obj_creator". They do not use the "kr" record's own owner or creator.
   */
  String PRM_OKR_CREATE_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_create_company_kr_for_obj_owner";
  String PRM_OKR_CREATE_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_create_company_kr_for_obj_creator";

  String PRM_OKR_CREATE_TEAM_KR_FOR_ANY = "prm_okr_create_team_kr_for_any";
  String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_create_team_kr_for_obj_owner";
  String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_create_team_kr_for_obj_creator";
  String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_create_team_kr_for_obj_team_member";
  String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_create_team_kr_for_obj_team_lead";
  String PRM_OKR_CREATE_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_create_team_kr_for_obj_indirect_team_lead";

  String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_ANY = "prm_okr_create_indi_kr_for_any";
  String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_create_indi_kr_for_obj_owner";
  String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_create_indi_kr_for_obj_creator";
  /**
   * For the "indi" manager scopes, the value contains "_for_obj_own_dir_mngr", with an extra "own"
   * segment the constant name lacks. The next line follows the same form with "indir_mngr".
   */
  String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_create_indi_kr_for_obj_own_dir_mngr";
  String PRM_OKR_CREATE_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_create_indi_kr_for_obj_own_indir_mngr";
  //// END
  //// edit
  //// START
  String PRM_OKR_EDIT_COMPANY_KR_FOR_ANY = "prm_okr_edit_company_kr_for_any";
  /**
   * "kr" edit scopes include both the "kr" record's own owner and creator ("_for_owner",
   * "_for_creator") and the parent objective's ("_for_obj_owner", "_for_obj_creator"). These are
   * four distinct keys.
   */
  String PRM_OKR_EDIT_COMPANY_KR_FOR_OWNER = "prm_okr_edit_company_kr_for_owner";
  String PRM_OKR_EDIT_COMPANY_KR_FOR_CREATOR = "prm_okr_edit_company_kr_for_creator";
  String PRM_OKR_EDIT_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_edit_company_kr_for_obj_owner";
  String PRM_OKR_EDIT_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_edit_company_kr_for_obj_creator";

  String PRM_OKR_EDIT_TEAM_KR_FOR_ANY = "prm_okr_edit_team_kr_for_any";
  String PRM_OKR_EDIT_TEAM_KR_FOR_OWNER = "prm_okr_edit_team_kr_for_owner";
  String PRM_OKR_EDIT_TEAM_KR_FOR_CREATOR = "prm_okr_edit_team_kr_for_creator";
  String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_edit_team_kr_for_obj_owner";
  String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_edit_team_kr_for_obj_creator";
  String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_edit_team_kr_for_obj_team_member";
  String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_edit_team_kr_for_obj_team_lead";
  /**
   * The team-relation suffixes on "kr" keys take an "obj_" prefix, as in "_for_obj_team_lead".
   * They do not match the objective-level "_for_team_lead" strings.
   */
  String PRM_OKR_EDIT_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_edit_team_kr_for_obj_indirect_team_lead";

  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_ANY = "prm_okr_edit_indi_kr_for_any";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_edit_indi_kr_for_owner";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_edit_indi_kr_for_creator";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_edit_indi_kr_for_obj_owner";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_edit_indi_kr_for_obj_creator";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_edit_indi_kr_for_obj_own_dir_mngr";
  String PRM_OKR_EDIT_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_edit_indi_kr_for_obj_own_indir_mngr";
  //// END
  //// delete
  //// START
  String PRM_OKR_DELETE_COMPANY_KR_FOR_ANY = "prm_okr_delete_company_kr_for_any";
  /**
   * The "kr" delete scopes repeat the "kr" edit layout: five at company level, eight at team level
   * and seven at "indi" level.
   */
  String PRM_OKR_DELETE_COMPANY_KR_FOR_OWNER= "prm_okr_delete_company_kr_for_owner";
  String PRM_OKR_DELETE_COMPANY_KR_FOR_CREATOR = "prm_okr_delete_company_kr_for_creator";
  String PRM_OKR_DELETE_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_delete_company_kr_for_obj_owner";
  String PRM_OKR_DELETE_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_delete_company_kr_for_obj_creator";

  String PRM_OKR_DELETE_TEAM_KR_FOR_ANY = "prm_okr_delete_team_kr_for_any";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OWNER = "prm_okr_delete_team_kr_for_owner";
  String PRM_OKR_DELETE_TEAM_KR_FOR_CREATOR = "prm_okr_delete_team_kr_for_creator";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_delete_team_kr_for_obj_owner";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_delete_team_kr_for_obj_creator";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_delete_team_kr_for_obj_team_member";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_delete_team_kr_for_obj_team_lead";
  String PRM_OKR_DELETE_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_delete_team_kr_for_obj_indirect_team_lead";

  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_ANY = "prm_okr_delete_indi_kr_for_any";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_delete_indi_kr_for_owner";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_delete_indi_kr_for_creator";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_delete_indi_kr_for_obj_owner";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_delete_indi_kr_for_obj_creator";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_delete_indi_kr_for_obj_own_dir_mngr";
  String PRM_OKR_DELETE_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_delete_indi_kr_for_obj_own_indir_mngr";
  //// END
  //// Punch-in
  //// START
  String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_ANY = "prm_okr_punch_in_company_kr_for_any";
  /**
   * The "kr" punch-in scopes repeat the same layout over the "prm_okr_punch_in_" base.
   */
  String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OWNER = "prm_okr_punch_in_company_kr_for_owner";
  String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_CREATOR = "prm_okr_punch_in_company_kr_for_creator";
  String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_company_kr_for_obj_owner";
  String PRM_OKR_PUNCH_IN_COMPANY_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_company_kr_for_obj_creator";

  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_ANY = "prm_okr_punch_in_team_kr_for_any";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OWNER = "prm_okr_punch_in_team_kr_for_owner";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_CREATOR= "prm_okr_punch_in_team_kr_for_creator";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_team_kr_for_obj_owner";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_team_kr_for_obj_creator";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_TEAM_MEMBER = "prm_okr_punch_in_team_kr_for_obj_team_member";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_TEAM_LEAD = "prm_okr_punch_in_team_kr_for_obj_team_lead";
  String PRM_OKR_PUNCH_IN_TEAM_KR_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_punch_in_team_kr_for_obj_indirect_team_lead";

  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_ANY = "prm_okr_punch_in_indi_kr_for_any";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OWNER = "prm_okr_punch_in_indi_kr_for_owner";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_CREATOR = "prm_okr_punch_in_indi_kr_for_creator";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_OWNER = "prm_okr_punch_in_indi_kr_for_obj_owner";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_CREATOR = "prm_okr_punch_in_indi_kr_for_obj_creator";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_DIRECT_MANAGER = "prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr";
  String PRM_OKR_PUNCH_IN_INDIVIDUAL_KR_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr";
  //// END

  // Permission for comments, attachments, reminders
  //// comment - edit & delete
  //// START
  String PRM_OKR_EDIT_COMMENT_FOR_ANY = "prm_okr_edit_comment_for_any";
  /**
   * Comment edit and delete each have only an any and a creator scope, matching the level-free
   * base keys.
   */
  String PRM_OKR_EDIT_COMMENT_FOR_CREATOR = "prm_okr_edit_comment_for_creator";

  String PRM_OKR_DELETE_COMMENT_FOR_ANY = "prm_okr_delete_comment_for_any";
  String PRM_OKR_DELETE_COMMENT_FOR_CREATOR = "prm_okr_delete_comment_for_creator";
  //// END
  //// attachment - delete
  //// START
  String PRM_OKR_DELETE_ATTACH_FOR_ANY = "prm_okr_delete_attach_for_any";
  /**
   * Attachment scopes cover delete only. The create-attach base key has no scoped form.
   */
  String PRM_OKR_DELETE_ATTACH_FOR_CREATOR = "prm_okr_delete_attach_for_creator";
  //// END
  //// Reminder
  //// START
  String PRM_OKR_MANAGE_KR_REMAINDERS_FOR_ANY = "prm_okr_manage_kr_reminders_for_any";
  /**
   * The reminder scope suffix is "_for_kr_owner". The "kr_" in the suffix sets it apart from the
   * plain "_for_owner" used elsewhere.
   */
  String PRM_OKR_MANAGE_KR_REMAINDERS_FOR_KR_OWNER = "prm_okr_manage_kr_reminders_for_kr_owner";
  //// END

  // Permission for KR actions
  //// add/delete
  //// START
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_ANY = "prm_okr_add_delete_company_kr_action_for_any";
  /**
   * "kr" action scopes distinguish the "kr" record's owner and creator ("_for_kr_owner",
   * "_for_kr_creator") from the parent objective's. Each scope covers both add and delete.
   */
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_company_kr_action_for_kr_owner";
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_company_kr_action_for_kr_creator";
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_company_kr_action_for_obj_owner";
  String PRM_OKR_ADD_DELETE_COMPANY_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_company_kr_action_for_obj_creator";

  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_ANY = "prm_okr_add_delete_team_kr_action_for_any";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_team_kr_action_for_kr_owner";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_team_kr_action_for_kr_creator";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_team_kr_action_for_obj_owner";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_team_kr_action_for_obj_creator";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_TEAM_MEMBER = "prm_okr_add_delete_team_kr_action_for_obj_team_member";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_TEAM_LEAD = "prm_okr_add_delete_team_kr_action_for_obj_team_lead";
  String PRM_OKR_ADD_DELETE_TEAM_KR_ACTION_FOR_OBJ_INDIRECT_TEAM_LEAD = "prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead";

  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_ANY = "prm_okr_add_delete_indi_kr_action_for_any";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_KR_OWNER = "prm_okr_add_delete_indi_kr_action_for_kr_owner";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_KR_CREATOR = "prm_okr_add_delete_indi_kr_action_for_kr_creator";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_OWNER = "prm_okr_add_delete_indi_kr_action_for_obj_owner";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_CREATOR = "prm_okr_add_delete_indi_kr_action_for_obj_creator";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_DIRECT_MANAGER = "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr";
  String PRM_OKR_ADD_DELETE_INDIVIDUAL_KR_ACTION_FOR_OBJ_INDIRECT_MANAGER = "prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr";
  //// END

  // Permission to close objective
  //// START
  String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_ANY = "prm_okr_close_company_obj_for_any";
  /**
   * Close scopes follow the objective edit layout over the "prm_okr_close_" base keys.
   */
  String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_OWNER = "prm_okr_close_company_obj_for_owner";
  String PRM_OKR_CLOSE_COMPANY_OBJECTIVE_FOR_CREATOR = "prm_okr_close_company_obj_for_creator";

  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_ANY = "prm_okr_close_team_obj_for_any";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_OWNER = "prm_okr_close_team_obj_for_owner";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_CREATOR = "prm_okr_close_team_obj_for_creator";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_TEAM_MEMBER = "prm_okr_close_team_obj_for_team_member";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_TEAM_LEAD = "prm_okr_close_team_obj_for_team_lead";
  String PRM_OKR_CLOSE_TEAM_OBJECTIVE_FOR_INDIRECT_TEAM_LEAD = "prm_okr_close_team_obj_for_indirect_team_lead";

  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_ANY = "prm_okr_close_indi_obj_for_any";
  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_OWNER = "prm_okr_close_indi_obj_for_owner";
  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_CREATOR = "prm_okr_close_indi_obj_for_creator";
  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_DIRECT_MANAGER = "prm_okr_close_indi_obj_for_dir_mngr";
  String PRM_OKR_CLOSE_INDIVIDUAL_OBJECTIVE_FOR_INDIRECT_MANAGER = "prm_okr_close_indi_obj_for_indir_mngr";
  //// END


  //// ****  Adding Grades Permissions start  ****  ////
  // Permission for  Adding grades
  //// START
  String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_company_obj_grades_for_any";
  /**
   * Add-grades scopes follow the objective edit layout over the "prm_okr_add_" grade base keys.
   */
  String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_company_obj_grades_for_owner";
  String PRM_OKR_ADD_COMPANY_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_company_obj_grades_for_creator";

  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_team_obj_grades_for_any";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_team_obj_grades_for_owner";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_team_obj_grades_for_creator";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_TEAM_MEMBER = "prm_okr_add_team_obj_grades_for_team_member";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_TEAM_LEAD = "prm_okr_add_team_obj_grades_for_team_lead";
  String PRM_OKR_ADD_TEAM_OBJECTIVE_GRADES_FOR_INDIRECT_TEAM_LEAD = "prm_okr_add_team_obj_grades_for_indirect_team_lead";

  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_add_indi_obj_grades_for_any";
  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_OWNER = "prm_okr_add_indi_obj_grades_for_owner";
  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_CREATOR = "prm_okr_add_indi_obj_grades_for_creator";
  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_DIRECT_MANAGER = "prm_okr_add_indi_obj_grades_for_dir_mngr";
  String PRM_OKR_ADD_INDIVIDUAL_OBJECTIVE_GRADES_FOR_INDIRECT_MANAGER = "prm_okr_add_indi_obj_grades_for_indir_mngr";


  /**
   * The edit-grades scopes are level-free, matching their base key, and have only the any and
   * creator suffixes.
   */
  String PRM_OKR_EDIT_OBJECTIVE_GRADES_FOR_ANY = "prm_okr_edit_obj_grades_for_any";
  String PRM_OKR_EDIT_OBJECTIVE_GRADES_FOR_CREATOR= "prm_okr_edit_obj_grades_for_creator";
  //// **** Adding ends here ****////

  // END

  String PRM_VIEW_REPORTS = "prm_view_reports";
  /**
   * These two keys have no module segment after "prm_".
   */
  String PRM_MANAGE_SETTINGS = "prm_manage_settings";

  /**
   * Leave keys use "prm_leave_". Viewing a request is split into "in_brief" and "details" keys,
   * and each gets its own scope set.
   */
  String PRM_LEAVE_CREATE_REQUEST = "prm_leave_create_req";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF = "prm_leave_view_req_in_brief";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS = "prm_leave_view_req_details";
  String PRM_LEAVE_EDIT_REQUEST = "prm_leave_edit_req";
  String PRM_LEAVE_APPROVE_REJECT_REQUEST = "prm_leave_approve_reject_req";
  String PRM_LEAVE_CANCEL_REQUEST = "prm_leave_cancel_req";
  String PRM_LEAVE_VIEW_BALANCE = "prm_leave_view_balance";
  String PRM_LEAVE_CREATE_ADJUSTMENTS = "prm_leave_create_adjustments";
  String PRM_LEAVE_VIEW_ADJUSTMENTS = "prm_leave_view_adjustments";
  /**
   * This base key uses the plural "prm_leaves_" rather than "prm_leave_", so a match on
   * "prm_leave_" does not cover it.
   */
  String PRM_LEAVES_MANAGE = "prm_leaves_manage";

  /**
   * Leave scopes use "_for_any_user", not the "_for_any" suffix used in other modules.
   */
  String PRM_LEAVE_CREATE_REQUEST_FOR_SELF = "prm_leave_create_req_for_self";
  String PRM_LEAVE_CREATE_REQUEST_FOR_DIRECT_REPORTS =
      "prm_leave_create_req_for_direct_reports";
  String PRM_LEAVE_CREATE_REQUEST_FOR_INDIRECT_REPORTS =
      "prm_leave_create_req_for_indirect_reports";
  String PRM_LEAVE_CREATE_REQUEST_FOR_ANY_USER = "prm_leave_create_req_for_any_user";

  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_CREATOR =
      "prm_leave_view_req_in_brief_for_creator";
  /**
   * A single suffix covers current and past approvers. It is distinct from "_for_current_approver"
   * on the approve/reject keys.
   */
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_CURRENT_OR_PAST_APPROVER =
      "prm_leave_view_req_in_brief_for_current_or_past_approver";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_SELF =
      "prm_leave_view_req_in_brief_for_self";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_DIRECT_REPORTS =
      "prm_leave_view_req_in_brief_for_direct_reports";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_INDIRECT_REPORTS =
      "prm_leave_view_req_in_brief_for_indirect_reports";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_ANY_USER =
      "prm_leave_view_req_in_brief_for_any_user";
  String PRM_LEAVE_VIEW_REQUEST_IN_BRIEF_FOR_SHARED =
      "prm_leave_view_req_in_brief_for_shared";

  /**
   * The details scopes use the same seven suffixes as the in-brief scopes, over the base
   * "prm_leave_view_req_details".
   */
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_CREATOR =
      "prm_leave_view_req_details_for_creator";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_CURRENT_OR_PAST_APPROVER =
      "prm_leave_view_req_details_for_current_or_past_approver";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_SELF =
      "prm_leave_view_req_details_for_self";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_DIRECT_REPORTS =
      "prm_leave_view_req_details_for_direct_reports";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_INDIRECT_REPORTS =
      "prm_leave_view_req_details_for_indirect_reports";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_ANY_USER =
      "prm_leave_view_req_details_for_any_user";
  String PRM_LEAVE_VIEW_REQUEST_DETAILS_FOR_SHARED =
      "prm_leave_view_req_details_for_shared";

  /**
   * Edit scopes include both creator and self. Their values differ only in the last segment.
   */
  String PRM_LEAVE_EDIT_REQUEST_FOR_CREATOR = "prm_leave_edit_req_for_creator";
  String PRM_LEAVE_EDIT_REQUEST_FOR_SELF = "prm_leave_edit_req_for_self";
  String PRM_LEAVE_EDIT_REQUEST_FOR_DIRECT_REPORTS =
      "prm_leave_edit_req_for_direct_reports";
  String PRM_LEAVE_EDIT_REQUEST_FOR_INDIRECT_REPORTS =
      "prm_leave_edit_req_for_indirect_reports";
  String PRM_LEAVE_EDIT_REQUEST_FOR_ANY_USER = "prm_leave_edit_req_for_any_user";

  /**
   * Approve/reject scopes use "_for_current_approver" with no past approvers. The view scopes
   * above include past approvers.
   */
  String PRM_LEAVE_APPROVE_REJECT_REQUEST_FOR_SELF =
      "prm_leave_approve_reject_req_for_self";
  String PRM_LEAVE_APPROVE_REJECT_REQUEST_FOR_CURRENT_APPROVER =
      "prm_leave_approve_reject_req_for_current_approver";
  String PRM_LEAVE_APPROVE_REJECT_REQUEST_FOR_DIRECT_REPORTS =
      "prm_leave_approve_reject_req_for_direct_reports";
  String PRM_LEAVE_APPROVE_REJECT_REQUEST_FOR_INDIRECT_REPORTS =
      "prm_leave_approve_reject_req_for_indirect_reports";
  String PRM_LEAVE_APPROVE_REJECT_REQUEST_FOR_ANY_USER =
      "prm_leave_approve_reject_req_for_any_user";

  /**
   * Cancel has three scopes: self, creator and any_user.
   */
  String PRM_LEAVE_CANCEL_REQUEST_FOR_SELF = "prm_leave_cancel_req_for_self";
  String PRM_LEAVE_CANCEL_REQUEST_FOR_CREATOR = "prm_leave_cancel_req_for_creator";
  String PRM_LEAVE_CANCEL_REQUEST_FOR_ANY_USER = "prm_leave_cancel_req_for_any_user";

  /**
   * Balance scopes use the four-step ladder of self, direct reports, indirect reports and any
   * user.
   */
  String PRM_LEAVE_VIEW_BALANCE_FOR_SELF = "prm_leave_view_balance_for_self";
  String PRM_LEAVE_VIEW_BALANCE_FOR_DIRECT_REPORTS =
      "prm_leave_view_balance_for_direct_reports";
  String PRM_LEAVE_VIEW_BALANCE_FOR_INDIRECT_REPORTS =
      "prm_leave_view_balance_for_indirect_reports";
  String PRM_LEAVE_VIEW_BALANCE_FOR_ANY_USER = "prm_leave_view_balance_for_any_user";

  /**
   * Adjustment creation uses the same four-step ladder as balance viewing.
   */
  String PRM_LEAVE_CREATE_ADJUSTMENTS_FOR_SELF =
      "prm_leave_create_adjustments_for_self";
  String PRM_LEAVE_CREATE_ADJUSTMENTS_FOR_DIRECT_REPORTS =
      "prm_leave_create_adjustments_for_direct_reports";
  String PRM_LEAVE_CREATE_ADJUSTMENTS_FOR_INDIRECT_REPORTS =
      "prm_leave_create_adjustments_for_indirect_reports";
  String PRM_LEAVE_CREATE_ADJUSTMENTS_FOR_ANY_USER =
      "prm_leave_create_adjustments_for_any_user";

  /**
   * Adjustment viewing repeats that ladder over "prm_leave_view_adjustments".
   */
  String PRM_LEAVE_VIEW_ADJUSTMENTS_FOR_SELF =
      "prm_leave_view_adjustments_for_self";
  String PRM_LEAVE_VIEW_ADJUSTMENTS_FOR_DIRECT_REPORTS =
      "prm_leave_view_adjustments_for_direct_reports";
  String PRM_LEAVE_VIEW_ADJUSTMENTS_FOR_INDIRECT_REPORTS =
      "prm_leave_view_adjustments_for_indirect_reports";
  String PRM_LEAVE_VIEW_ADJUSTMENTS_FOR_ANY_USER =
      "prm_leave_view_adjustments_for_any_user";

  /*
   * ######### Permissions for calendar (Start) ################
   * */
  // For Public calendar
  String PRM_CAL_CREATE_PUBLIC_CALENDAR = "perm_cal_create_public_calendar";
  /**
   * Calendar values start with "perm_cal_", not the "prm_" used by every other key in this
   * interface, even though the constant names still begin with PRM_.
   */
  String PRM_CAL_EDIT_PUBLIC_CALENDAR = "perm_cal_edit_public_calendar";
  String PRM_CAL_DELETE_PUBLIC_CALENDAR = "perm_cal_delete_public_calendar";


  // for_any & for_owner variants
  String PRM_CAL_EDIT_PUBLIC_CALENDAR_ALWAYS = "perm_cal_edit_public_calendar_for_any";
  /**
   * The constant names say ALWAYS and WHEN_OWNER, but the values end in "_for_any" and
   * "_for_owner", the same suffixes used elsewhere.
   */
  String PRM_CAL_EDIT_PUBLIC_CALENDAR_WHEN_OWNER = "perm_cal_edit_public_calendar_for_owner";
  String PRM_CAL_DELETE_PUBLIC_CALENDAR_ALWAYS = "perm_cal_delete_public_calendar_for_any";
  String PRM_CAL_DELETE_PUBLIC_CALENDAR_WHEN_OWNER = "perm_cal_delete_public_calendar_for_owner";
  /*
   * ######### Permissions for calendar (END) ################
   * */

  String ENTITY_NAME = "up_permissions";
  /**
   * The storage entity name and its column names. They are kept as constants so queries and
   * mappings can refer to one definition.
   */
  String ID = "id";
  String ROLE_ID = "role_id";
  String PERMISSION = "permission";
  String PERM_MODULE_ID = "perm_module_id";
  /**
   * The constant is named PERM_OPTION_ID, but its column value is "perm_opts_id".
   */
  String PERM_OPTION_ID = "perm_opts_id";

  /**
   * The column for the company the record belongs to, read and written through the companyId
   * accessors below.
   */
  String COMPANY_ID = "company_id";

  /**
   * Returns a boxed Long, so it may be null. Unboxing null throws NullPointerException.
   */
  Long getCompanyId();

  void setCompanyId(Long companyId);

  /**
   * The record's identifier, also a boxed Long and subject to the same null rule.
   */
  Long getId();

  void setId(Long id);

  /**
   * The role this record attaches its flag to.
   */
  Role getRole();

  void setRole(Role role);

  /**
   * A boxed Boolean with three states: true, false and null. An if test or a comparison with a
   * primitive unboxes it, and null then throws NullPointerException.
   */
  Boolean getPermission();

  void setPermission(Boolean permission);

  /**
   * The module this record's flag belongs to, as a PermissionModules object rather than a key
   * string.
   */
  PermissionModules getPermModule();

  void setPermModule(PermissionModules permModule);

  /**
   * The option this record's flag applies to. The setter below names its parameter permOptions,
   * but the property name used by both accessors is permOpts.
   */
  PermissionOption getPermOpts();

  void setPermOpts(PermissionOption permOptions);
}
