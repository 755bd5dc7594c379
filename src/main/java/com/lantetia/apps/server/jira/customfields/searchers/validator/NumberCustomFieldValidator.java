/*
 * Validates a JQL clause on a number field in two passes. First the operator is checked against
 * the equality and relational set, which includes EMPTY. Only if that produces no messages is each
 * resolved value checked for whether the number converter accepts it. Errors are collected in a
 * MessageSet with text from the I18nHelper; an empty set means the clause passed.
 */
package com.lantetia.apps.server.jira.customfields.searchers.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.jira.jql.validator.ClauseValidator;
import com.atlassian.jira.jql.validator.SupportedOperatorsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;

import java.util.Collection;
import java.util.List;

/**
 * Validator of a number attribute: equality and relational operators, and every value must be a
 * number.
 */
public class NumberCustomFieldValidator implements ClauseValidator {

    private final SupportedOperatorsValidator supportedOperatorsValidator;
    private final JqlOperandResolver jqlOperandResolver;
    private final NumberIndexValueConverter indexValueConverter;
    private final I18nHelper i18nHelper;

    public NumberCustomFieldValidator(final JqlOperandResolver jqlOperandResolver,
                                      final NumberIndexValueConverter indexValueConverter, final I18nHelper i18nHelper) {
        // Built here rather than injected; the raw Collection array holds the single set of
        // allowed operators.
        this.supportedOperatorsValidator = new SupportedOperatorsValidator(new Collection[]{OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY});
        this.jqlOperandResolver = jqlOperandResolver;
        this.indexValueConverter = indexValueConverter;
        this.i18nHelper = i18nHelper;
    }

    public MessageSet validate(final ApplicationUser searcher, final TerminalClause terminalClause) {
        MessageSet messageSet = supportedOperatorsValidator.validate(searcher, terminalClause);
        // Value checks are skipped after an operator error, so a clause that is already rejected
        // does not also collect value messages.
        if (!messageSet.hasAnyMessages()) {
            messageSet = validateValues(searcher, terminalClause);
        }
        return messageSet;
    }

    private MessageSet validateValues(final ApplicationUser searcher, final TerminalClause terminalClause) {
        final MessageSet messages = new MessageSetImpl();
        final List<QueryLiteral> literals = jqlOperandResolver.getValues(searcher, terminalClause.getOperand(), terminalClause);
        // A null value list counts as nothing to check, so only operator errors can reject the
        // clause.
        if (literals == null) {
            return messages;
        }
        for (QueryLiteral literal : literals) {
            // EMPTY literals pass because the operator set allows EMPTY. Any other literal fails
            // when the converter returns null for it, such as a text value that is not a number.
            if (!literal.isEmpty() && indexValueConverter.convertToIndexValue(literal) == null) {
                // A value produced by a JQL function is reported under the function's name,
                // because the user did not type it; a typed value is quoted back as written.
                if (jqlOperandResolver.isFunctionOperand(literal.getSourceOperand())) {
                    messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.invalid.number.value.function",
                            literal.getSourceOperand().getName(), terminalClause.getName()));
                } else {
                    messages.addErrorMessage(i18nHelper.getText("jira.jql.clause.invalid.number.value",
                            terminalClause.getName(), literal.asString()));
                }
            }
        }
        return messages;
    }
}
