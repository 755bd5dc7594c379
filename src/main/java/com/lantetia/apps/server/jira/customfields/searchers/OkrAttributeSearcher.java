/*
 * Builds the Jira search support for a custom field that shows one OKR attribute. When Jira calls
 * init with the field, the attribute name is read from a setting keyed by the field id, with the
 * title attribute as the fallback. That name then picks the search renderer and input transformer
 * in one if-chain, and the JQL clause handler in a second, separate chain. The choices are date,
 * number, fixed option list or free text. The four getters hand back what init built and throw
 * IllegalStateException until init has set them, so init must run first.
 */
package com.lantetia.apps.server.jira.customfields.searchers;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.customfields.config.ConfStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.CycleStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.LevelOptions;
import com.lantetia.apps.server.jira.customfields.config.ObjectiveStatusOptions;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributesEnum;
import com.lantetia.apps.server.jira.customfields.searchers.indexer.OkrAttributeFieldIndexer;
import com.lantetia.apps.server.jira.customfields.searchers.transformer.OkrAttributeSearchInputTransformer;
import com.lantetia.apps.server.jira.customfields.searchers.validator.DisplayAttributeValidator;
import com.lantetia.apps.server.jira.customfields.searchers.validator.NumberCustomFieldValidator;
import com.lantetia.apps.server.jira.customfields.searchers.values.DisplayOptionsClauseValuesGenerator;
import com.lantetia.apps.service.settings.SettingService;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.NumberRangeCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.DateRangeSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleAllTextCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.renderer.DateCustomFieldSearchRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.NumberRangeCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.RelativeDateSearcherInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.util.DateSearcherConfig;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.query.DateClauseQueryFactory;
import com.atlassian.jira.jql.query.FreeTextClauseQueryFactory;
import com.atlassian.jira.jql.query.NumberCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.jira.jql.util.SimpleIndexValueConverter;
import com.atlassian.jira.jql.validator.DateValidator;
import com.atlassian.jira.jql.validator.FreeTextFieldValidator;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.action.util.CalendarLanguageUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.operator.Operator;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * JIRA custom field searcher for OKR attribute fields.
 */
@Scanned
public class OkrAttributeSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher {
    
    /**  settings related service. */
    private final SettingService settingService;

    /**  The field visibility manager. */
    @ComponentImport
    private final FieldVisibilityManager fieldVisibilityManager;

    /**  The jql operand resolver. */
    @ComponentImport
    private final JqlOperandResolver jqlOperandResolver;

    /**  The custom field input helper. */
    @ComponentImport
    private final CustomFieldInputHelper customFieldInputHelper;

    /**  The i18n helper. */
    @ComponentImport
    private final I18nHelper i18nHelper;

    /**  The double converter. */
    @ComponentImport
    private final DoubleConverter doubleConverter;

    /**  The date support. */
    @ComponentImport
    private final JqlDateSupport dateSupport;

    /**  The time zone manager. */
    @ComponentImport
    private final TimeZoneManager timeZoneManager;

    /** The okr level options. */
    private final LevelOptions levelOptions;

    /** The okr status options. */
    private final ObjectiveStatusOptions statusOptions;

    /** The okr cycle status options. */
    private final CycleStatusOptions cycleStatusOptions;

    /** The okr confidence status options. */
    private final ConfStatusOptions confStatusOptions;

    /** The jql local date support . */
    @ComponentImport
    private final JqlLocalDateSupport jqlLocalDateSupport;

    /** The date time formatter factory. */
    @ComponentImport
    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    /** The context factory contains Velocity methods. */
    @ComponentImport
    private final VelocityRequestContextFactory velocityRenderContext;

    /** The application properties. */
    @ComponentImport
    private final ApplicationProperties applicationProperties;

    /** The templating engine. */
    @ComponentImport
    private final VelocityTemplatingEngine templatingEngine;

    /**  The calendar utils. */
    @ComponentImport
    private final CalendarLanguageUtil calendarUtils;

    /**  The searcher information. */
    private CustomFieldSearcherInformation searcherInformation;

    /**  The search input transformer. */
    private SearchInputTransformer searchInputTransformer;

    /**  The search renderer. */
    private SearchRenderer searchRenderer;

    /**  The custom field searcher clause handler. */
    private CustomFieldSearcherClauseHandler customFieldSearcherClauseHandler;

    /**
     * The Constructor.
     *
     * @param fieldVisibilityManager the field visibility manager
     * @param jqlOperandResolver the jql operand resolver
     * @param customFieldInputHelper the custom field input helper
     * @param settingService the setting service
     * @param i18nHelper the i18n helper
     * @param doubleConverter the double converter
     * @param dateSupport the date support
     * @param timeZoneManager the time zone manager
     * @param levelOptions the level options
     * @param statusOptions the status options
     * @param cycleStatusOptions the cycle status options
     * @param confStatusOptions the conf status options
     * @param jqlLocalDateSupport the jql local date support
     * @param dateTimeFormatterFactory the date time formatter factory
     * @param velocityRenderContext the velocity render context
     * @param applicationProperties the application properties
     * @param templatingEngine the templating engine
     * @param calendarUtils the calendar utils
     */
    @Inject
    public OkrAttributeSearcher(
            final FieldVisibilityManager fieldVisibilityManager,
            final JqlOperandResolver jqlOperandResolver,
            final CustomFieldInputHelper customFieldInputHelper,
            final SettingService settingService, 
            final I18nHelper i18nHelper,
            final DoubleConverter doubleConverter,
            final JqlDateSupport dateSupport,
            final TimeZoneManager timeZoneManager,
            final LevelOptions levelOptions,
            final ObjectiveStatusOptions statusOptions,
            final CycleStatusOptions cycleStatusOptions,
            final ConfStatusOptions confStatusOptions,
            final JqlLocalDateSupport jqlLocalDateSupport,
            final DateTimeFormatterFactory dateTimeFormatterFactory,
            final VelocityRequestContextFactory velocityRenderContext,
            final ApplicationProperties applicationProperties,
            final VelocityTemplatingEngine templatingEngine,
            final CalendarLanguageUtil calendarUtils) {
        // The constructor only stores collaborators; the indexer, renderer, transformer and clause
        // handler all need the CustomField, so they are built in init rather than here.
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.jqlOperandResolver = jqlOperandResolver;
        this.customFieldInputHelper = customFieldInputHelper;
        this.settingService = settingService;
        this.i18nHelper = i18nHelper;
        this.doubleConverter = doubleConverter;
        this.dateSupport = dateSupport;
        this.timeZoneManager = timeZoneManager;
        // The four option objects are each used by exactly one attribute branch in init. They feed
        // both the validator and the value generator of that branch's clause handler.
        this.levelOptions = levelOptions;
        this.statusOptions = statusOptions;
        this.cycleStatusOptions = cycleStatusOptions;
        this.confStatusOptions = confStatusOptions;
        this.jqlLocalDateSupport = jqlLocalDateSupport;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.velocityRenderContext = velocityRenderContext;
        this.applicationProperties = applicationProperties;
        this.templatingEngine = templatingEngine;
        this.calendarUtils = calendarUtils;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final CustomField field) {
        // Getting basic information that we will need
        final ClauseNames names = field.getClauseNames();

        // One indexer is created whatever the attribute is, and it is the only indexer registered
        // with the searcher information below. It gets the setting service and double converter,
        // so it shares the per-field setting lookup used here.
        final OkrAttributeFieldIndexer indexer = new OkrAttributeFieldIndexer(fieldVisibilityManager, field, settingService, doubleConverter);
        // This provider is used only by the renderer in the final fallback branch; the number
        // branch makes its own range provider instead.
        final CustomFieldValueProvider customFieldValueProvider = new MultiValueCustomFieldValueProvider();

        // The searcher information must exist before the branches, because the number and fallback
        // transformers read its id. The field is passed in an AtomicReference that holds this same
        // CustomField.
        searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(),
            Collections.singletonList(indexer), new AtomicReference<CustomField>(field));
        // The date config is built for every field, but only the start-date and due-date branch
        // passes it to its renderer and transformer.
        final DateSearcherConfig config = new DateSearcherConfig(field.getId(), names, field.getName());
        // A missing or blank setting falls back to TITLE. For example, with no "OBJ_ATTR_CONFIG_"
        // entry for the field, getAttributeName returns null, so TITLE is used. Both chains then
        // reach their last branch: the OKR input transformer with the generic renderer, and the
        // free-text clause handler.
        String attributeName = getAttributeName(field.getId());
        attributeName = StringUtils.isNotBlank(attributeName) ? attributeName : OkrAttributesEnum.TITLE.getAttribute();

        // First chain: it chooses how the search form is rendered and how form input becomes a
        // query. Only start date and due date get date-specific handling here.
        if (OkrAttributesEnum.START_DATE.getAttribute().equals(attributeName) || OkrAttributesEnum.DUE_DATE.getAttribute().equals(attributeName)) {
            // The field id serves as the index field, JQL field and URL parameter alike. The
            // operator set includes equality, relational and empty checks, and the data type is
            // DATE.
            final SimpleFieldSearchConstants constants = new SimpleFieldSearchConstants(field.getId(),
                names, field.getId(), field.getId(), field.getId(), OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.DATE);
            // The renderer and the relative-date transformer share the same DateSearcherConfig.
            // That way the form parameters the renderer writes are the ones the transformer reads
            // back.
            this.searchRenderer = new DateCustomFieldSearchRenderer(false, field, constants, config, velocityRenderContext, applicationProperties, templatingEngine, calendarUtils, fieldVisibilityManager);
            this.searchInputTransformer = new RelativeDateSearcherInputTransformer(config, jqlOperandResolver, jqlLocalDateSupport, customFieldInputHelper, dateTimeFormatterFactory);
        } else if (OkrAttributesEnum.PROGRESS.getAttribute().equals(attributeName) || OkrAttributesEnum.CONF_SCORE.getAttribute().equals(attributeName)) {
            // Progress and confidence score are searched as numeric ranges. The range value
            // provider supplies the renderer, and the transformer turns input into numbers through
            // the double converter.
            final CustomFieldValueProvider numberFieldValueProvider = new NumberRangeCustomFieldValueProvider();
            this.searchRenderer = new CustomFieldRenderer(names, getDescriptor(), field, numberFieldValueProvider, fieldVisibilityManager);
            // The transformer gets the searcher information id, which comes from field.getId(). So
            // the URL parameter matches the one the indexer and renderer are keyed on.
            this.searchInputTransformer = new NumberRangeCustomFieldSearchInputTransformer(names, field,
                searcherInformation.getId(), doubleConverter, jqlOperandResolver, customFieldInputHelper);
        } else {
            // Every other attribute lands here, including title, ID, cycle ID, level and the
            // statuses. The OKR-specific transformer gets the setting service and is paired with
            // the generic renderer.
            this.searchInputTransformer = new OkrAttributeSearchInputTransformer(settingService, field, names, searcherInformation.getId(), customFieldInputHelper, jqlOperandResolver);
            this.searchRenderer = new CustomFieldRenderer(names, getDescriptor(), field, customFieldValueProvider, fieldVisibilityManager);
        }

        // Second chain, evaluated independently of the first: it chooses how JQL clauses are
        // validated and turned into queries. ID and cycle ID get numeric clause handling here even
        // though the first chain gave them the generic transformer and renderer.
        if (OkrAttributesEnum.ID.getAttribute().equals(attributeName) || OkrAttributesEnum.CYCLE_ID.getAttribute().equals(attributeName)
                || OkrAttributesEnum.PROGRESS.getAttribute().equals(attributeName) || OkrAttributesEnum.CONF_SCORE.getAttribute().equals(attributeName)) {
            // The index value converter wraps the same double converter as the query factory, so
            // the validator and the query read JQL operands the same way.
            final NumberIndexValueConverter indexValueConverter = new NumberIndexValueConverter(doubleConverter);
            this.customFieldSearcherClauseHandler = new SimpleCustomFieldSearcherClauseHandler(
                        new NumberCustomFieldValidator(jqlOperandResolver, indexValueConverter, i18nHelper),
                        new NumberCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, doubleConverter, true), 
                        OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY, JiraDataTypes.NUMBER);
        } else if (OkrAttributesEnum.START_DATE.getAttribute().equals(attributeName) || OkrAttributesEnum.DUE_DATE.getAttribute().equals(attributeName)) {
            // One operator set is used for both the search constants and the clause handler, so
            // the operators the constants declare match the ones the handler accepts.
            final Set<Operator> supportedOperators = OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY;
            final SimpleFieldSearchConstants constants = new SimpleFieldSearchConstants(field.getId(),
                names, field.getId(), field.getId(), field.getId(), supportedOperators, JiraDataTypes.DATE);
            // The date validator checks operands using the time zone manager. The query factory
            // uses the JQL date support to turn the same operands into a query on the field id.
            this.customFieldSearcherClauseHandler = new DateRangeSearcherClauseHandler(
                    new DateValidator(jqlOperandResolver, timeZoneManager),
                    new DateClauseQueryFactory(constants, dateSupport, jqlOperandResolver),
                    supportedOperators);
        } else if (OkrAttributesEnum.LEVEL.getAttribute().equals(attributeName)) {
            // Level, status, confidence status and cycle status each take an identical branch;
            // only the options object differs. In each branch the validator and the values
            // generator get the same options object, so validation and value suggestions draw on
            // one source. Only equality operators with empty are allowed, and the data type is
            // TEXT.
            final IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            this.customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
                    new DisplayAttributeValidator<>(jqlOperandResolver, i18nHelper, levelOptions), 
                    new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                    new DisplayOptionsClauseValuesGenerator<>(levelOptions), 
                    OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else if (OkrAttributesEnum.STATUS.getAttribute().equals(attributeName)) {
            // Same construction as the level branch, driven by the objective status options.
            final IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            this.customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
                    new DisplayAttributeValidator<>(jqlOperandResolver, i18nHelper, statusOptions), 
                    new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                    new DisplayOptionsClauseValuesGenerator<>(statusOptions), 
                    OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else if (OkrAttributesEnum.CONF_STATUS.getAttribute().equals(attributeName)) {
            // Same construction as the level branch, driven by the confidence status options.
            final IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            this.customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
                    new DisplayAttributeValidator<>(jqlOperandResolver, i18nHelper, confStatusOptions), 
                    new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false),
                    new DisplayOptionsClauseValuesGenerator<>(confStatusOptions), 
                    OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else if (OkrAttributesEnum.CYCLE_STATUS.getAttribute().equals(attributeName)) {
            // Same construction as the level branch, driven by the cycle status options.
            final IndexValueConverter indexValueConverter = new SimpleIndexValueConverter(false);
            this.customFieldSearcherClauseHandler = new SimpleCustomFieldValueGeneratingClauseHandler(
                    new DisplayAttributeValidator<>(jqlOperandResolver, i18nHelper, cycleStatusOptions),
                    new ActualValueCustomFieldClauseQueryFactory(field.getId(), jqlOperandResolver, indexValueConverter, false), 
                    new DisplayOptionsClauseValuesGenerator<>(cycleStatusOptions),
                    OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY, JiraDataTypes.TEXT);
        } else {
            // The fallback covers title and any attribute name that no earlier branch matched,
            // including an unrecognised setting value. Such fields get free-text validation and
            // queries with the text operator set.
            this.customFieldSearcherClauseHandler = new SimpleAllTextCustomFieldSearcherClauseHandler(
                    new FreeTextFieldValidator(field.getId(), jqlOperandResolver), new FreeTextClauseQueryFactory(jqlOperandResolver, field.getId()),
                    OperatorClasses.TEXT_OPERATORS, JiraDataTypes.TEXT);
        }
    }

    /**
     * Gets the attribute name configured for the given custom field id from the settings.
     *
     * @param customFieldId the custom field id
     * @return the attribute name
     */
    private String getAttributeName(final String customFieldId) {
        // The key is the fixed prefix plus the field id. For example, field id "customfield_10100"
        // gives the key "OBJ_ATTR_CONFIG_customfield_10100".
        final String settingKey = "OBJ_ATTR_CONFIG_" + customFieldId;
        final Optional<Setting> settingOpt = settingService.findByKey(null, settingKey);
        // A missing setting returns null. A setting whose value is null also returns null, because
        // Optional.map turns a null result into empty. init then treats a blank or null result as
        // the title attribute.
        return settingOpt.map(Setting::getValue).orElse(null);
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcher#getSearchInformation()
     */
    @Override
    public SearcherInformation<CustomField> getSearchInformation() {
        // Each branch of init assigns all four fields, so after init finishes the guards in this
        // getter and the three below cannot trip. They only fail when a getter runs before init,
        // or after an init that threw before the assignments, such as a failed setting lookup.
        if (searcherInformation == null)
        {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcher#getSearchInputTransformer()
     */
    @Override
    public SearchInputTransformer getSearchInputTransformer() {
        // Holds the date, number-range or OKR transformer chosen by the first chain in init.
        if (searchInputTransformer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return searchInputTransformer;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcher#getSearchRenderer()
     */
    @Override
    public SearchRenderer getSearchRenderer() {
        // Holds the date renderer, or a CustomFieldRenderer with the number-range or multi-value
        // provider, as chosen by the first chain in init.
        if (searchRenderer == null)
        {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return searchRenderer;
    }

    /* (non-Javadoc)
     * @see com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcher#getCustomFieldSearcherClauseHandler()
     */
    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
        // Holds the number, date, option or free-text handler chosen by the second chain in init.
        if (customFieldSearcherClauseHandler == null)
        {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return customFieldSearcherClauseHandler;
    }

    /**
     * This searcher provides no sorter.
     *
     * @param customField the custom field
     * @return always null
     */
    public LuceneFieldSorter getSorter(final CustomField customField) {
        // Returns null for every field and every attribute, so this searcher supplies no sorter
        // whatever init configured.
        return null;
    }
}
