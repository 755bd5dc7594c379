/*
 * Stores old-to-new primary key pairs as PKMapping rows, each tagged with an integer entity code
 * taken from the constants below. Migration steps use these pairs to rewrite references to rows
 * that earlier steps have already migrated. create writes one pair; getNewId returns the new id
 * for an entity code and old id, or null. The codes fall into ranges: 1 to 6 for base entities, 21
 * to 31 for OKR, 41 to 51 for forms and 60 to 63 for feedback. A code must stay unique, because
 * lookups match on code and old id only.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.server.persistence.entity.mapping.PKMapping;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class PKMappingService {

    public static final int ENTITY_DESIGNATION = 1;
    public static final int ENTITY_USER = 2;
    public static final int ENTITY_ROLE = 3;
    public static final int ENTITY_LABEL = 4;
    public static final int ENTITY_TEAM = 5;
    public static final int ENTITY_UNIT = 6;

    //OKR entity mapping numbers
    public static final int ENTITY_OBJ_CYCLE = 21;
    public static final int ENTITY_OBJ_CONF_STATUS = 22;
    public static final int ENTITY_OBJECTIVE = 23;
    public static final int ENTITY_KEY_RESULT = 24;
    public static final int ENTITY_OBJECTIVE_COMMENT = 25;
    public static final int ENTITY_OKR_GRADE = 26;
    public static final int ENTITY_KEY_RESULT_ISSUE_JQL = 27;
    public static final int ENTITY_KEY_RESULT_ACTION = 28;
    public static final int ENTITY_OKR_RELATION = 29;
    public static final int ENTITY_OKR_LINK = 30;
    public static final int ENTITY_OKR_STORE_FILTER = 31;

    //Form entity mapping numbers
    public static final int ENTITY_FORM_TEMPLATE = 41;
    public static final int ENTITY_FORM_WORKFLOW = 42;
    public static final int ENTITY_FORM_WORKFLOW_ENTRY = 43;
    public static final int ENTITY_FORM = 44;
    public static final int ENTITY_FORM_FIELD = 45;
    public static final int ENTITY_FORM_DISTRIBUTION = 46;
    public static final int ENTITY_FORM_DISTRIBUTION_USER = 47;
    public static final int ENTITY_FORM_RESPONSE = 48;
    public static final int ENTITY_FORM_SECTION_SCORE = 49;
    public static final int ENTITY_FORM_CURRENT_STEPS = 50;
    public static final int ENTITY_FORM_HISTORY_STEPS = 51;

    //Feedback mapping numbers
    public static final int ENTITY_FEEDBACK_TAGS = 60;
    public static final int ENTITY_FEEDBACK_REQUEST = 61;
    public static final int ENTITY_FEEDBACK = 62;
    public static final int ENTITY_FEEDBACK_COMMENT = 63;


    /**
     * Column names of the mapping table, used in the DBParams and in the where clause.
     */
    static final String ENTITY = "ENTITY";
    static final String OLD_ID = "OLD_ID";
    static final String NEW_ID = "NEW_ID";

    public void create(int entityId, Long oldId, Long newId, ActiveObjects ao) {
        final PKMapping mapping = ao.create(PKMapping.class,
                new DBParam(ENTITY.toUpperCase(), (Object) entityId),
                new DBParam(OLD_ID.toUpperCase(), (Object) oldId),
                new DBParam(NEW_ID.toUpperCase(), (Object) newId));
        // Saves the row explicitly after it is created.
        mapping.save();
    }

    public Long getNewId(int entityId, Long oldId, ActiveObjects ao) {
        Long newId = null;
        // A null old id skips the query and returns null, so callers can pass an absent reference
        // straight through.
        if (oldId != null) {
            // Matches both columns with placeholders. For example, code 62 and old id 42 find the
            // feedback row that replaced old feedback 42.
            PKMapping[] mappings = ao.find(PKMapping.class, Query.select().where(ENTITY.toUpperCase() + " = ? AND " + OLD_ID.toUpperCase() + " = ?", entityId, oldId));

            // If the same pair was recorded more than once, only the first returned row is used,
            // and the query sets no order.
            if (mappings != null && mappings.length > 0) {
                newId = mappings[0].getNewId();
            }
        }
        return newId;
    }
}
