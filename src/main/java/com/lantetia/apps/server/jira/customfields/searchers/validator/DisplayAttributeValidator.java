/*
 * Validates a JQL clause on an option-based field in two steps. First the operator must be in the
 * equality-with-empty class. Only when that step reports nothing are the operand's values resolved
 * and checked against the configured Options. Each non-empty value that names no option adds an
 * error, and the wording differs for function operands and literals.
 */
package com.lantetia.apps.server.jira.customfields.searchers.validator;

import com.lantetia.apps.server.jira.customfields.config.Options;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.util.Pair;

/**
 *  The implementation for a validator of a custom field type.
 */
public class DisplayAttributeValidator<T> implements ClauseValidator {

    /**
     * Created in the constructor through getSupportedOperatorsValidator.
     */
    private final SupportedOperatorsValidator supportedOperatorsValidator;
    private final JqlOperandResolver jqlOperandResolver;
    private final I18nHelper i18nHelper;
    private final Options<T> options;

    public DisplayAttributeValidator(final JqlOperandResolver jqlOperandResolver, final I18nHelper i18nHelper, final Options<T> options) {
        this.supportedOperatorsValidator = getSupportedOperatorsValidator();
        this.jqlOperandResolver = jqlOperandResolver;
        this.i18nHelper = i18nHelper;
        this.options=options;
    }

    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        MessageSet messageSet = supportedOperatorsValidator.validate(searcher, terminalClause);

        // Values are checked only after the operator is accepted, so a clause reports either
        // operator errors or value errors, never both.
        if (!messageSet.hasAnyMessages()) {
            messageSet = validateValues(searcher, terminalClause);
        }

        return messageSet;
    }

    private MessageSet validateValues(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSet messages = new MessageSetImpl();
        final Operand operand = terminalClause.getOperand();
        final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, operand, terminalClause);
        // An operand that resolves to null or to no values returns an empty set, which means the
        // clause is valid.
        if (literals == null || literals.isEmpty()) {
            return messages;
        }
        for (QueryLiteral literal : literals) {
            // Empty literals skip the option lookup because EMPTY is allowed by the operator
            // class.
            if (!literal.isEmpty()) {
                List<Pair<T, String>> matchingOptions = getOptionsFromLiteral(searcher, literal);
                if (matchingOptions.isEmpty())
                {
                    // For a function operand, the error names the function instead of the value it
                    // produced.
                    if (jqlOperandResolver.isFunctionOperand(literal.getSourceOperand())) {
                        messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.select.option.does.not.exist.function", literal.getSourceOperand().getName(), terminalClause.getName()));
                    } else {
                        messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.select.option.does.not.exist", literal.asString(), terminalClause.getName()));
                    }
                }
            }
        }
        return messages;
    }

    SupportedOperatorsValidator getSupportedOperatorsValidator() {
        return new SupportedOperatorsValidator(new Collection[]{OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY});
    }

    private List<Pair<T,String>> getOptionsFromLiteral(final ApplicationUser searcher, final QueryLiteral literal) {
        List<Pair<T,String>> validOptions = new ArrayList<>();
        // Only string literals are looked up; a literal with no string value matches no option and
        // leads to an error.
        final String value = literal.getStringValue();
        if (value != null) {
            // A null from the lookup means the value is unknown, so the list holds at most one
            // option.
            Pair<T, String> opt = options.get(value);
            if(opt!=null) {
                validOptions.add(opt);
            }
        }

        return validOptions;
    }
}
