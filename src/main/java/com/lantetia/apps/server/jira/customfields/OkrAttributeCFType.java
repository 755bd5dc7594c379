/*
 * Implements a sortable multi-value Jira custom field whose values are the objectives linked to an
 * issue, each rendered as one configured attribute. The attribute for a field comes from a setting
 * keyed by the field id, and it is copied into every transport so that display and sorting both
 * use it. Values shown on an issue are built live from ObjectiveService, with visibility decided
 * per user. Stored and submitted values go through OkrConverter and are persisted as the id and
 * the attribute joined by a separator.
 */
package com.lantetia.apps.server.jira.customfields;

import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.customfields.config.ConfStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.CycleStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.LevelOptions;
import com.lantetia.apps.server.jira.customfields.config.ObjectiveStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributeConfigItem;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributeConfigItemOptions;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributesEnum;
import com.lantetia.apps.server.jira.customfields.converters.OkrConverter;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.SortableCustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Jira custom field type showing a configured attribute of the objectives linked to an issue.
 */
@Component
public class OkrAttributeCFType extends AbstractMultiCFType<OkrTransport> implements SortableCustomField<OkrTransport> {

    private static Logger logger = LoggerFactory.getLogger(OkrAttributeCFType.class);

    /**
     * Separates the objective id from the selected attribute in the stored database value. For
     * example, id 7 is stored as "7###" followed by the attribute key.
     */
    public static final String VAL_SEPARATOR = "###";

    private final OkrConverter okrConverter;
    private final LevelOptions levelOptions;
    private final ObjectiveStatusOptions statusOptions;
    private final CycleStatusOptions cycleStatusOptions;
    private final ConfStatusOptions confStatusOptions;
    private final SettingService settingService;
    private final OkrAttributeConfigItemOptions itemOptions;
    private final I18nHelper i18n;
    private final ObjectiveService objectiveService;
    private final AuthenticationContext authenticationContext;
    private final UserService userService;
    private final TeamService teamService;
    private final RouteHelper routeHelper;
    private final CommonUtils commonUtils;

    @Inject
    protected OkrAttributeCFType(@ComponentImport CustomFieldValuePersister customFieldValuePersister,
                                 @ComponentImport GenericConfigManager genericConfigManager, OkrConverter okrConverter,
                                 LevelOptions levelOptions, ObjectiveStatusOptions statusOptions,
                                 CycleStatusOptions cycleStatusOptions, ConfStatusOptions confStatusOptions,
                                 SettingService settingService, OkrAttributeConfigItemOptions itemOptions,
                                 @ComponentImport I18nHelper i18n, ObjectiveService objectiveService,
                                 AuthenticationContext authenticationContext,
                                 UserService userService,
                                 TeamService teamService,
                                 RouteHelper routeHelper, CommonUtils commonUtils) {
        super(customFieldValuePersister, genericConfigManager);
        this.okrConverter = okrConverter;
        this.levelOptions = levelOptions;
        this.statusOptions = statusOptions;
        this.cycleStatusOptions = cycleStatusOptions;
        this.confStatusOptions = confStatusOptions;
        this.settingService = settingService;
        this.itemOptions = itemOptions;
        this.i18n = i18n;
        this.objectiveService = objectiveService;
        this.authenticationContext = authenticationContext;
        this.userService = userService;
        this.teamService = teamService;
        this.routeHelper = routeHelper;
        this.commonUtils = commonUtils;
    }


    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        // Adds the attribute choices, this field's selected attribute and the four option lists to
        // the inherited Velocity context.
        Map<String, Object> map = super.getVelocityParameters(issue,  field,fieldLayoutItem);
        String selectedAttribute = getAttribute(field.getId());
        // Only a field that shows the title gets selfUrl. This is a link to the OKR page that ends
        // in "&ac.objectiveid=OBJ-", with no id appended here.
        if (OkrAttributesEnum.TITLE.getAttribute().equalsIgnoreCase(selectedAttribute)) {
            map.put("selfUrl", routeHelper
                    .getRouteWithoutContext(null)
                    + routeHelper.getPageUrls().get("okrPageUrl")
                    + "&ac.objectiveid=" + "OBJ-");
        }
        map.put("attributes", OkrAttributesEnum.getEnumMap());
        map.put("selectedAttribute", selectedAttribute);
        map.put("levelOptions", levelOptions);
        map.put("statusOptions", statusOptions);
        map.put("cycleStatusOptions", cycleStatusOptions);
        map.put("confStatusOptions", confStatusOptions);
        return map;
    }

    /**
     * Looks up the setting named OBJ_ATTR_CONFIG_ plus the field id, such as
     * OBJ_ATTR_CONFIG_customfield_10100. It returns that setting's value, or null when no such
     * setting exists.
     */
    private String getAttribute(String customFieldId) {
        String settingKey = "OBJ_ATTR_CONFIG_" + customFieldId;
        Optional<Setting> settingOpt = settingService.findByKey(null, settingKey);
        return settingOpt.map(Setting::getValue).orElse(null);
    }

    @Override
    public Collection<OkrTransport> getValueFromIssue(CustomField customField, Issue issue) {
        Collection<OkrTransport> values = new ArrayList<>();
        try {
            List<Objective> objectives;
            objectives = objectiveService.findForIssueCustomFields(null, issue.getId());
            for (Objective obj : objectives) {
                boolean visible = OkrPermission.hasViewObjectiveAccess(obj, authenticationContext.getUser(), userService, teamService);
                OkrTransport transport = new ObjectiveTransport(obj.getId(), obj.getTitle(), obj.getType(), obj.getStartDate(),
                        obj.getDueDate(), obj.getProgress(), obj.getStatus(), obj.getConfStatus(), obj.getConfScore(),
                        Optional.ofNullable(obj.getObjectiveCycle()).map(ObjectiveCycle::getId).orElse(null),
                        Optional.ofNullable(obj.getObjectiveCycle()).map(ObjectiveCycle::getTitle).orElse(null),
                        Optional.ofNullable(obj.getObjectiveCycle()).map(ObjectiveCycle::getStatus).orElse(null),
                        getAttribute(customField.getId()), visible);
                values.add(transport);
            }
        } catch (Exception e) {
            // A failure is logged instead of thrown, and any transports built before it are kept.
            logger.error("Exception in getting custom field value from okrs", e);
        }
        // An empty result is returned as null rather than as an empty collection.
        return values.isEmpty() ? null : values;
    }

    @Override
    public List<FieldConfigItemType> getConfigurationItemTypes() {
        List<FieldConfigItemType> configurationItemTypes = super.getConfigurationItemTypes();
        // Appends the OKR attribute configuration item to the list of configuration items returned
        // by the superclass.
        configurationItemTypes.add(new OkrAttributeConfigItem(settingService, i18n, itemOptions, commonUtils));
        return configurationItemTypes;
    }

    @Override
    public OkrTransport getSingularObjectFromString(String value) {
        return okrConverter.getObjectiveTransport(value);
    }

    @Override
    public String getStringFromSingularObject(OkrTransport value) {
        // Uses the transport's toString, so for an ObjectiveTransport a hidden or unknown
        // attribute becomes an empty string.
        return value.toString();
    }

    @Override
    public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters) {
        return parameters.getValuesForNullKey();
    }

    @Override
    public Collection<OkrTransport> getValueFromCustomFieldParams(CustomFieldParams parameters) {
        Collection values = parameters.getValuesForNullKey();
        if (values != null && !values.isEmpty()) {
            Collection<OkrTransport> objSet = new HashSet<>();
            for (Object value : values) {
                // Each submitted value is cast to String, so a value of any other type throws
                // ClassCastException.
                objSet.addAll(okrConverter.getObjectiveTransportFromString((String) value));
            }
            List<OkrTransport> l = new ArrayList<OkrTransport>(objSet);
            Collections.sort(l);
            return l;
        }
        return Collections.emptyList();
    }

    @Override
    public void validateFromParams(CustomFieldParams parameters, ErrorCollection errorCollection, FieldConfig fieldConfig) {
    }


    @Override
    public int compare(OkrTransport o1, OkrTransport o2, FieldConfig fieldConfig) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 != null && o2 == null) {
            return 1;
        }
        if (o1 == null) {
            return -1;
        }
        return o1.compareTo(o2);
    }

    @Override
    protected OkrTransport convertDbValueToType(Object value) {
        final String dbValue = (String) value;
        // Stored text is read back through the same converter that getSingularObjectFromString
        // uses.
        return okrConverter.getObjectiveTransport(dbValue);
    }

    @Override
    protected Object convertTypeToDbValue(OkrTransport value) {
        // Stores only the id and the attribute key. For example, id 7 gives "7###" followed by the
        // attribute.
        return value.getId() + VAL_SEPARATOR + value.getSelectedAttribute();
    }

    @Override
    protected PersistenceFieldType getDatabaseType() {
        // The limited text column holds the joined id and attribute string.
        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }

    @Override
    protected Comparator<OkrTransport> getTypeComparator() {
        // Uses the same nulls-first ordering as compare, supplied as a plain Comparator.
        return (o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 != null && o2 == null) {
                return 1;
            }
            if (o1 == null && o2 != null) {
                return -1;
            }
            if (o1 != null && o2 != null) {
                return o1.compareTo(o2);
            }
            return 0;
        };
    }
}
