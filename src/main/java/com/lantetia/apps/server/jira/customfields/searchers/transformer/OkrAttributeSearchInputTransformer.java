/*
 * Converts between the simple search form and JQL for a custom field, in both directions.
 * getClauseFromParams builds a clause from form values, and the kind of clause depends on the
 * field's attribute setting, which getAttributeName reads from SettingService. Title and cycle
 * name attributes, and an unset attribute, give a LIKE on the first value; other attributes give a
 * clause over all values. getParamsFromSearchRequest goes the other way: it only succeeds for a
 * query with exactly one clause on this field, using EQUALS, LIKE or IN, whose operand resolves to
 * non-empty literals. doRelevantClausesFitFilterForm reports whether that extraction produced
 * params.
 */
package com.lantetia.apps.server.jira.customfields.searchers.transformer;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributesEnum;
import com.lantetia.apps.service.settings.SettingService;
import com.atlassian.jira.issue.customfields.searchers.transformer.AbstractCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SimpleNavigatorCollectorVisitor;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OkrAttributeSearchInputTransformer extends AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {

    /**
     * Source of the per-field attribute setting that decides which clause shape
     * getClauseFromParams builds.
     */
    private final SettingService settingService;
    private final CustomField field;
    private final ClauseNames clauseNames;
    private final JqlOperandResolver jqlOperandResolver;

    public OkrAttributeSearchInputTransformer(SettingService settingService, CustomField field, ClauseNames clauseNames,
            String urlParameterName, CustomFieldInputHelper customFieldInputHelper, JqlOperandResolver jqlOperandResolver) {
        super(field, urlParameterName, customFieldInputHelper);
        this.settingService=settingService;
        this.field = field;
        this.clauseNames = clauseNames;
        this.jqlOperandResolver = jqlOperandResolver;
    }

    @Override
    public boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext) {
        // A null result means the query cannot be shown in the simple form for this field.
        return (getParamsFromSearchRequest(user, query, searchContext) != null);

    }

    /**
     * Only these three operators can be shown in the form; IS, IS NOT, NOT IN, !=, !~ and comparison
     * operators make the query fall back to advanced search.
     */
    private boolean checkOperand(Operator operator) {
        if(operator == Operator.EQUALS ||
                operator == Operator.LIKE || operator == Operator.IN) {
            return true;
        }
        return false;
    }
    /**
     * Generates Clause from the parameters provided.
     * @param user User
     * @param params parameters generated from the search form
     * @return Clause if one can be generated, null otherwise
     */
    @Override
    protected Clause getClauseFromParams(ApplicationUser user, CustomFieldParams params) {
        // An empty collection skips every branch and returns null, so the field adds no clause.
        Collection<String> searchValues = params.getValuesForNullKey();
        if (!searchValues.isEmpty()) {
            String attributeName = getAttributeName(field.getId());
            // A missing or blank setting counts as title, so an unconfigured field always searches
            // with LIKE.
            attributeName = StringUtils.isNotBlank(attributeName)?attributeName:OkrAttributesEnum.TITLE.getAttribute();
            if(OkrAttributesEnum.TITLE.getAttribute().equals(attributeName) || OkrAttributesEnum.CYCLE_NAME.getAttribute().equals(attributeName)) {
                // Text attributes use only the first value: form values "Q1 goals" and "growth"
                // give a LIKE on "Q1 goals" alone.
                return new TerminalClauseImpl(getClauseName(user, clauseNames), Operator.LIKE, searchValues.iterator().next());
            } else if (searchValues.size() > 1) {
                // Several separate values go into one clause that carries all of them.
                return new TerminalClauseImpl(getClauseName(user, clauseNames), searchValues.toArray(new String[searchValues.size()]));
            } else {
                String firstValue = searchValues.iterator().next();
                // A lone value with commas is read as a list: "a, b,c" splits on a comma plus any
                // following spaces into "a", "b" and "c", and each part is trimmed.
                if (firstValue.indexOf(",") != -1) {
                    // Split a comma-separated value into multiple ones
                    String[] csv = firstValue.split(",[ ]*");
                    List<String> csVals = new ArrayList<>();
                    if (csv != null && csv.length > 0 ) {
                        for (String v: csv) {
                            csVals.add(v.trim());
                        }
                    }
                    return new TerminalClauseImpl(getClauseName(user, clauseNames), csVals.toArray(new String[csVals.size()]));
                }
                // A single value with no comma becomes a one-value clause.
                return new TerminalClauseImpl(getClauseName(user, clauseNames), searchValues.toArray(new String[searchValues.size()]));
            }
        }
        return null;
    }

    private String getAttributeName(String customFieldId) {
        // The key is a fixed prefix plus the custom field id, so each field keeps its own
        // attribute setting.
        String settingKey = "OBJ_ATTR_CONFIG_"+customFieldId;
        // An absent setting becomes null, and the caller then falls back to the title attribute.
        Optional<Setting> settingOpt = settingService.findByKey(null, settingKey);
        return settingOpt.map(Setting::getValue).orElse(null);
    }

    /**
     * Extracts params values that contain the values that should be presented in the search form.
     * @param user User
     * @param query Query
     * @param searchContext SearchContext
     * @return Parameters that match this custom field. Null otherwise
     */
    @Override
    protected CustomFieldParams getParamsFromSearchRequest(ApplicationUser user, Query query, SearchContext searchContext) {
        CustomFieldParams param = null;
        if (query != null && query.getWhereClause() != null) {
            // The visitor collects the terminal clauses named by this field's JQL names.
            SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(clauseNames.getJqlFieldNames());
            query.getWhereClause().accept(visitor);

            // Only a single clause referencing this custom field is supported
            if (visitor.isValid() && visitor.getClauses().size() ==1) {
                final TerminalClause clause = visitor.getClauses().get(0);
                boolean isSupportedClause = checkOperand(clause.getOperator());

                if(isSupportedClause) {
                    final List<QueryLiteral> literals = jqlOperandResolver.getValues(user, clause.getOperand(), clause);
                    // A list that holds an empty literal, as with field = EMPTY, is rejected
                    // because the form cannot show it.
                    if (literals != null && !literals.contains(new QueryLiteral())) {

                        // The set drops duplicates, so literals "a" and "a" become one value, and
                        // the original order is not kept.
                        Set<String> valuesAsStrings = new HashSet<String>();
                        for (QueryLiteral literal : literals) {
                            // Number literals are stored as decimal strings, so 42 becomes "42".
                            if (literal.getLongValue() != null) {
                                valuesAsStrings.add(literal.getLongValue().toString());
                            } else if (literal.getStringValue() != null) {
                                valuesAsStrings.add(literal.getStringValue());
                            }
                        }

                        // The params stay null unless at least one literal had a number or string
                        // value.
                        if (!valuesAsStrings.isEmpty()) {
                            param = new CustomFieldParamsImpl(getCustomField(), valuesAsStrings);
                        }
                    }
                }
            }
        }
        return param;
    }

    @Override
    public void validateParams(final ApplicationUser user, final SearchContext searchContext, final FieldValuesHolder fieldValuesHolder, final I18nHelper i18nHelper, final ErrorCollection errors) {
        // No checks run, so every form input passes validation.
        return;
    }
}
