/*
 * Declares one enum per record kind whose constants name its columns, and getColumns turns any of
 * them into one comma-separated string of those names. The string follows declaration order, so
 * the order of constants inside each enum is exactly what a caller receives. Adding, removing,
 * reordering or renaming a constant changes the generated list with no other edit. Three shared
 * constants sit beside the enums: a page size of 100, the text "System" and the text "ID".
 */
package com.lantetia.apps.server.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MigrationUtil {

    public static final int PAGE_SIZE = 100;
    public static final String SYSTEM_USER_NAME = "System";
    /**
     * Holds the same text as the ID constant's name, which every enum in this class declares, so
     * it always matches one entry of any getColumns result.
     */
    public static final String ORDER_BY_ID = "ID";

    /**
     * getColumns yields ADMIN_ROLE_ACKNOWLEDGED first and USER_MANAGER_ACKNOWLEDGED last; a
     * constant inserted anywhere shifts every later name in the string.
     */
    public enum UserMappingColumns {
        ADMIN_ROLE_ACKNOWLEDGED, CAN_ACCESS, CREATED, CREATOR, DESIGNATION_ID, EXTERNAL_ID, FULL_NAME, ID, IS_ACTIVE,
        IS_DELETED, JIRA_USERNAME, MANAGER_ID, MODIFIED, MODIFIED_BY, STATUS, USERNAME, USER_MANAGER_ACKNOWLEDGED
    }

    /**
     * getColumns returns "ID, ROLE_ID, USER_ID" for this enum.
     */
    public enum UserRoleMappingColumns {
        ID, ROLE_ID, USER_ID
    }

    public enum ObjectiveCycleMappingColumns {
        CREATED, CREATED_BY, DURATION, END_DATE, GRADING_SETTINGS, GRADING_TYPE, ID, IS_DELETED, MESSAGE, MODIFIED,
        MODIFIED_BY, START_DATE, STATUS, TITLE
    }

    /**
     * KEY is emitted as the bare text KEY, because getColumns uses name() and applies no quoting
     * or escaping to any constant.
     */
    public enum ConfidenceStatusMappingColumns {
        COLOR_CODE, DISPLAY_NAME, ID, KEY, SCORE_RANGE
    }

    /**
     * CONF_STATUS_ID is declared before CONF_SCORE, so the joined string starts "CONF_STATUS_ID,
     * CONF_SCORE, CREATED"; swapping them changes the order of the output.
     */
    public enum ObjectiveMappingColumns {
        CONF_STATUS_ID, CONF_SCORE, CREATED, CREATOR, DUE_DATE, GRADING_SETTINGS, GRADING_TYPE, ID, IS_DELETED,
        MESSAGE, MODIFIED, MODIFIED_BY, OBJECTIVE_CYCLE_ID, OWNER, PROGRESS, PUNCHED_IN, SHARED_WITH, START_DATE,
        STATUS, TEAM_ID, TITLE, TYPE, UNIT_ID
    }

    /**
     * ID is declared last here, giving "OBJECTIVE_ID, USERNAME, ID" rather than a list that opens
     * with ID.
     */
    public enum ObjectiveSharingMappingColumns {
        OBJECTIVE_ID, USERNAME, ID
    }

    public enum ObjectiveTeamSharingMappingColumns {
        OBJECTIVE_ID, TEAM_ID, ID
    }

    /**
     * The last four constants follow WEIGHTAGE out of alphabetical order, so they appear at the
     * end of the joined list, after WEIGHTAGE.
     */
    public enum ObjectiveKeyResultMappingColumns {
        CREATED, CREATOR, CURRENT_VALUE, DUE_DATE, FREQUENCY, ID, INDEX_NO, IS_DELETED, MESSAGE, MODIFIED,
        MODIFIED_BY, NAME, OBJECTIVE_ID, ORIGINAL_VALUE, OWNER, PUNCHED_IN, REMINDER, TARGET_VALUE, TYPE, WEIGHTAGE,
        CONF_SCORE, CONF_STATUS_ID, PROGRESS_CAL_MODE, PROGRESS_CAL_FORMULA
    }

    public enum ObjectiveCommentMappingColumns {
        CREATED, CREATOR, EVENT, ID, IS_DELETED, MESSAGE, MODIFIED, OBJECTIVE_ID, OBJECTIVE_KEY_RESULT_ID, OKR_ID,
        OKR_TYPE, PARENT_ID, SHARED_WITH
    }

    public enum CommentSharingMappingColumns {
        ID, OBJECTIVE_COMMENT_ID, USERNAME, TYPE
    }

    public enum AttachmentMappingColumns {
        CREATED, CREATOR, FILE_NAME, ID, MIME_TYPE, PARENT_ID, PARENT_TYPE, SIZE
    }

    public enum GradeMappingColumns {
        CREATED, CREATOR, GRADE, ID, MODIFIED, MODIFIED_BY, OBJECTIVE_ID, OKR_ID, OKR_TYPE
    }

    /**
     * CONF_SCORE comes before CONF_STATUS_ID here, the reverse of ObjectiveMappingColumns, so the
     * two enums list those shared names in different orders.
     */
    public enum ObjectiveLinkMappingColumns {
        CONF_SCORE, CONF_STATUS_ID, CREATED, CREATOR, ID, INDEX_NO, IS_DELETED, IS_EPIC, JQL, LINKED_ID, LINK_TYPE,
        MODIFIED, MODIFIED_BY, OWNER, PROGRESS, PUNCHED_IN, SOURCE_ID, SOURCE_OKR_ID, SOURCE_OKR_TYPE, TITLE, WEIGHTAGE
    }

    public enum WatcherMappingColumns {
        CREATED, CREATOR, ENTITY_ID, ID, TYPE, USER_ID
    }

    public enum ObjectiveLabelMappingColumns {
        ID, LABEL_ID, OBJECTIVE_ID
    }


    public enum KRProgressConfigMappingColumns {
        AGGR_FUNCTION, CREATED, CREATOR, FIELD, ID, JQL, MODIFIED, MODIFIED_BY,
        OBJECTIVE_KEY_RESULT_ID
    }

    /**
     * PAGE and USER are ordinary constants; like every name here, getColumns passes them into the
     * output unchanged.
     */
    public enum StoreFilterMappingColumns {
        FILTER_JSON, ID, IS_DEFAULT, NAME, PAGE, SHARED_WITH, TYPE, USER
    }

    public enum FilterUserSharingMappingColumns {
        ID, STORED_FILTER_ID, USER_ID
    }

    public enum FilterTeamSharingMappingColumns {
        ID, STORED_FILTER_ID, TEAM_ID
    }

    public enum TeamMappingColumns {
        DESCRIPTION, EXTERNAL_ID, ID, IS_ACTIVE, IS_DELETED, JIRA_GROUPS, LABEL_ID, NAME, PARENT_TEAM_ID, TEAM_LEAD_ID,
        UNIT_ID
    }

    public enum UserTeamMappingColumns {
        ID, TEAM_ID, USER_ID
    }

    public enum UserHistoryMappingColumns {
        ACTION, DESIGNATION_ID, HISTORY_REVISION_ID, ID, MANAGER_ID, USER_ID, VALUE
    }

    public enum CurrentStepMappingColumns {
        ACTION_ID, CALLER, DUE_DATE, FINISH_DATE, ID, OWNER, START_DATE, STATUS, STEP_ID, WORKFLOW_ENTRY_ID
    }

    public enum FormMappingColumns {
        ARCHIVE_MESSAGE, CREATED, CREATED_BY, DESCRIPTION, FORM_TEMPLATE_ID, ID, IS_DELETED, MODIFIED, MODIFIED_BY,
        MODIFIED_BY_USER_ID, NAME, OLD_MODIFIED_BY, OLD_STATUS, SETTINGS, STATUS, WORKFLOW_ID
    }

    /**
     * ID is declared first, so the output is "ID, FORM_ID, LABEL_ID" rather than an alphabetical
     * list.
     */
    public enum FormLabelMappingColumns {
        ID, FORM_ID, LABEL_ID
    }

    public enum FieldMappingColumns {
        FORM_ID, ID, NAME, SECTION, SEQUENCE_NO, SETTINGS, TYPE
    }

    public enum DistributionMappingColumns {
        ANONYMITY, ANONYMITY_SETTING, ARCHIVE_MESSAGE, AUTO_CLOSE, CREATED, CREATED_BY, DESCRIPTION, END_DATE, FORM_ID,
        FORM_TYPE, ID, IS_DELETED, MODIFIED, MODIFIED_BY, OPEN_TILL, REMINDERS, REVIEW_FOR, REVIEW_FOR_TOPIC,
        REVIEW_PERIOD_END, REVIEW_PERIOD_START, SCHEDULED, SCHEDULED_BY, START_DATE, STATUS, TITLE, WORKFLOW_ID
    }

    public enum DistributionUserMappingColumns {
        ABOUT_USER_STATUS, ASSIGNED_TO_ID, CREATED, CREATED_BY, DELETED, DISTRIBUTION_ID, FORM_ID, FORM_OPEN_TILL,
        HR_ID, ID, IS_CLOSED, MODIFIED, MODIFIED_BY, RESPONDER_TYPE, REVIEWER_EMAIL, REVIEWER_ID, REVIEWER_STATUS,
        SHARE_WITH_ABOUT, STATUS, USER_ID, WORKFLOW_ENTRY_ID
    }

    public enum ResponseMappingColumns {
        CREATED, CREATED_BY, DISTRIBUTION_USER_ID, FORM_ID, ID, MODIFIED, MODIFIED_BY, STATUS
    }

    public enum DistributionReminderMappingColumns {
        DISTRIBUTION_ID, ID, REMINDER_DATE, REMINDER_SENT
    }

    public enum SectionScoreMappingColumns {
        ID, RESPONSE_ID, SCORE, SECTION_ID
    }

    public enum GroupScoreMappingColumns {
        GROUP_ID, ID, SCORE, SECTION_SCORE_ID
    }

    public enum ResponseShareMappingColumns {
        ID, RESPONSE_ID, USER_ID
    }

    public enum ImportedObjectivesMappingColumns {
        CREATED, CREATED_BY, DISTRIBUTION_USER_ID, ID, MODIFIED, MODIFIED_BY, OBJECTIVE_ID, WEIGHTAGE
    }

    public enum ResponseAnswerMappingColumns {
        COMMENT, FIELD_ID, ID, IMPORTED_OBJECTIVE_ID, IS_DRAFT, RESPONSE_BY_ID, RESPONSE_ID, VALUE
    }

    public enum FeedbackRequestMappingColumns {
        CREATED, CREATOR, FEEDBACK_FOR, FEEDBACK_FOR_USER_ID, ID, MESSAGE, MODIFIED, READ, RESOURCE_ID, RESOURCE_TYPE,
        REVIEWER, REVIEWER_USER_ID
    }

    public enum FeedbackMappingColumns {
        CREATED, CREATOR, FEEDBACK_CREATOR_ID, FEEDBACK_RECEIVER_ID, FEEDBACK_REQUEST_ID, FEEDBACK_TAG_ID,
        GENERAL_GUIDELINE, ID, MESSAGE, MODIFIED, RECEIVER, RESOURCE_ID, RESOURCE_TYPE, SHARED_WITH, SHARED_WITH_MANAGER
    }

    public enum FeedbackLabelMappingColumns {
        FEEDBACK_ID, ID, LABEL_ID
    }

    public enum FeedbackCommentMappingColumns {
        CREATED, CREATOR, FEEDBACK_ID, ID, IS_SYSTEM_EVENT, MESSAGE, MODIFIED, PARENT_ID
    }

    public enum FeedbackSharingMappingColumns {
        FEEDBACK_ID, ID, USERNAME, USER_ID
    }

    public enum FeedbackTeamSharingMappingColumns {
        FEEDBACK_ID, ID, TEAM_ID
    }

    public enum EmailNotificationsMappingColumns {
        FEEDBACK_NOTIFICATIONS, ID, OBJECTIVE_NOTIFICATIONS, REVIEW_FORM_NOTIFICATIONS, USER_ID,
        USER_NOTIFICATIONS
    }

    /**
     * With two constants, getColumns gives "ID, NAME"; one constant would give just its name, with
     * no separator.
     */
    public enum UpRaiseJobMappingColumns {
        ID, NAME
    }
    /**
     * ID comes last, giving "ENTITY_ID, TYPE, USER_ID, ID".
     */
    public enum TodoExcludedItemMappingColumns {
        ENTITY_ID, TYPE, USER_ID, ID
    }
    /**
     * getColumns gives "CREATED, CREATOR, ID, IS_DELETED, MODIFIED, MODIFIED_BY, NAME" for this
     * enum.
     */
    public enum UnitMappingColumns {
    	CREATED, CREATOR, ID, IS_DELETED, MODIFIED, MODIFIED_BY, NAME
    }
    /**
     * Reads the constants through Class.getEnumConstants, which returns them in declaration order,
     * maps each to name() and joins them with a comma and a space. No separator comes before the
     * first name or after the last, and an enum with no constants yields an empty string. Because
     * name() is final on Enum, a toString override on a constant would not alter the result. The
     * bound T extends Enum<T> limits callers to enum classes at compile time.
     */
    public static <T extends Enum<T>> String getColumns(Class<T> aEnum) {
        return Arrays.stream(aEnum.getEnumConstants()).map(T::name).collect(Collectors.joining(", "));
    }
}
