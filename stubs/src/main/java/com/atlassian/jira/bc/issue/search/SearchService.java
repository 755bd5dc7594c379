// Stand-in for the host's issue search: parses a small JQL (field op value, IN lists, IS EMPTY, AND/OR/NOT, brackets;
// ORDER BY is ignored) and matches it against the issues in memory the user may browse, in id order. Dates are yyyy-MM-dd.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SearchService {
	private static final Set<String> SYSTEM_FIELDS = Set.of("id", "key", "issuekey", "project", "parent", "summary",
			"description", "text", "status", "statuscategory", "issuetype", "type", "priority", "resolution", "assignee",
			"reporter", "duedate", "worklogauthor", "worklogdate");
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(!=|!~|<=|>=|=|~|<|>|\\(|\\)|,)|([^\\s()=,!~<>\"']+))");
	private static final Pattern CF = Pattern.compile("cf\\[(\\d+)]", Pattern.CASE_INSENSITIVE);

	private final IssueManager issueManager;
	private final ProjectManager projectManager;
	private final CustomFieldManager customFieldManager;
	private final PermissionManager permissionManager;
	private final JqlOperandResolver operandResolver;
	private final WorklogManager worklogManager;

	public SearchService(IssueManager issueManager, ProjectManager projectManager, CustomFieldManager customFieldManager,
			PermissionManager permissionManager, JqlOperandResolver operandResolver, WorklogManager worklogManager) {
		this.issueManager = issueManager;
		this.projectManager = projectManager;
		this.customFieldManager = customFieldManager;
		this.permissionManager = permissionManager;
		this.operandResolver = operandResolver;
		this.worklogManager = worklogManager;
	}

	public ParseResult parseQuery(ApplicationUser searcher, String jql) {
		MessageSet errors = new MessageSetImpl();
		Query query = null;
		try {
			query = new Query(new Parser(jql == null ? "" : jql).parse(), jql);
		} catch (IllegalArgumentException e) {
			errors.addErrorMessage(e.getMessage());
		}
		return new ParseResult(query, errors);
	}

	public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter<?> pager) throws SearchException {
		List<Issue> all = find(searcher, query);
		int start = Math.min(pager.getStart(), all.size());
		int end = (int) Math.min((long) start + pager.getMax(), all.size());
		return new SearchResults<>(new ArrayList<>(all.subList(start, end)), start, all.size());
	}

	public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
		return find(searcher, query).size();
	}

	private List<Issue> find(ApplicationUser searcher, Query query) throws SearchException {
		if (query == null) {
			throw new SearchException("No query");
		}
		return issueManager.getAllIssues().stream()
				.filter(i -> permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectManager.getProjectObj(i.getProjectId()), searcher))
				.filter(i -> query.getWhereClause() == null || matches(query.getWhereClause(), i, searcher))
				.collect(Collectors.toList());
	}

	private boolean matches(Clause clause, Issue issue, ApplicationUser searcher) {
		if (clause instanceof Clause.Junction) {
			List<Clause> clauses = ((Clause.Junction) clause).getClauses();
			switch (clause.getName()) {
			case "AND":
				return clauses.stream().allMatch(c -> matches(c, issue, searcher));
			case "OR":
				return clauses.stream().anyMatch(c -> matches(c, issue, searcher));
			default:
				return !matches(clauses.get(0), issue, searcher);
			}
		}
		TerminalClause terminal = (TerminalClause) clause;
		List<String> actual = values(issue, terminal.getName());
		List<String> wanted = operandResolver.getValues(searcher, terminal.getOperand(), terminal).stream()
				.filter(l -> !l.isEmpty()).map(QueryLiteral::asString).collect(Collectors.toList());
		boolean equal = actual.stream().anyMatch(a -> wanted.stream().anyMatch(a::equalsIgnoreCase));
		// LIKE here is a plain case-insensitive substring test with * and ? dropped, unlike Jira,
		// which matches whole words in its text index.
		boolean like = actual.stream().anyMatch(a -> wanted.stream()
				.anyMatch(w -> a.toLowerCase().contains(w.replace("*", "").replace("?", "").toLowerCase())));
		switch (terminal.getOperator()) {
		case EQUALS:
		case IN:
			return wanted.isEmpty() ? actual.isEmpty() : equal;
		case NOT_EQUALS:
		case NOT_IN:
			return wanted.isEmpty() ? !actual.isEmpty() : !actual.isEmpty() && !equal;
		// The operand after IS or IS NOT is never read here, so any value matches like EMPTY; Jira
		// accepts only EMPTY or NULL there.
		case IS:
			return actual.isEmpty();
		case IS_NOT:
			return !actual.isEmpty();
		case LIKE:
			return like;
		case NOT_LIKE:
			return !actual.isEmpty() && !like;
		default:
			return !wanted.isEmpty() && actual.stream().anyMatch(a -> relation(terminal.getOperator(), compare(a, wanted.get(0))));
		}
	}

	private static boolean relation(Operator operator, int c) {
		switch (operator) {
		case LESS_THAN:
			return c < 0;
		case LESS_THAN_EQUALS:
			return c <= 0;
		case GREATER_THAN:
			return c > 0;
		default:
			return c >= 0;
		}
	}

	/** As numbers when both are, else as text (dates as yyyy-MM-dd; "/" is read as "-"). */
	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			// Dates compare as text, so only fixed dates work; relative dates such as -1w, which
			// Jira accepts, sort as plain strings here.
			return a.replace('/', '-').compareToIgnoreCase(b.replace('/', '-'));
		}
	}

	/** The issue's values of a field, as text (a user as user name and key, a project as key, id and name…). */
	private List<String> values(Issue issue, String field) {
		List<String> values = new ArrayList<>();
		switch (field.toLowerCase()) {
		case "id":
			values.add(issue.getId().toString());
			break;
		case "key":
		case "issuekey":
			values.add(issue.getKey());
			break;
		case "project":
			Project project = projectManager.getProjectObj(issue.getProjectId());
			if (project != null) {
				values.addAll(List.of(project.getKey(), project.getId().toString(), project.getName()));
			}
			break;
		case "parent":
			Issue parent = issueManager.getIssueObject(issue.getParentId());
			if (parent != null) {
				values.addAll(List.of(parent.getId().toString(), parent.getKey()));
			}
			break;
		case "summary":
			add(values, issue.getSummary());
			break;
		case "description":
			add(values, issue.getDescription());
			break;
		// Only summary and description are searched here, whereas Jira's text field also covers
		// environment, comments and text custom fields.
		case "text":
			add(values, issue.getSummary());
			add(values, issue.getDescription());
			break;
		case "status":
			if (issue.getStatus() != null) {
				values.addAll(List.of(issue.getStatus().getName(), issue.getStatus().getId()));
			}
			break;
		case "statuscategory":
			if (issue.getStatus() != null) {
				values.addAll(List.of(issue.getStatus().getStatusCategory().getTranslatedName(), issue.getStatus().getStatusCategory().getKey()));
			}
			break;
		case "issuetype":
		case "type":
			if (issue.getIssueType() != null) {
				values.addAll(List.of(issue.getIssueType().getName(), issue.getIssueType().getId()));
			}
			break;
		case "priority":
			if (issue.getPriority() != null) {
				values.addAll(List.of(issue.getPriority().getName(), issue.getPriority().getId()));
			}
			break;
		case "resolution":
			if (issue.getResolution() != null) {
				values.addAll(List.of(issue.getResolution().getName(), issue.getResolution().getId()));
			}
			break;
		case "assignee":
			addUser(values, issue.getAssignee());
			break;
		case "reporter":
			addUser(values, issue.getReporter());
			break;
		case "duedate":
			if (issue.getDueDate() != null) {
				values.add(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(issue.getDueDate()));
			}
			break;
		case "worklogauthor":
			for (Worklog worklog : worklogManager.getByIssue(issue)) {
				values.add(worklog.getAuthorKey());
			}
			break;
		case "worklogdate":
			for (Worklog worklog : worklogManager.getByIssue(issue)) {
				values.add(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(worklog.getStartDate()));
			}
			break;
		default:
			for (CustomField customField : customFields(field)) {
				addValue(values, customField.getValue(issue));
			}
		}
		return values;
	}

	private static void add(List<String> values, String value) {
		if (value != null && !value.isEmpty()) {
			values.add(value);
		}
	}

	private static void addUser(List<String> values, ApplicationUser user) {
		if (user != null) {
			values.addAll(List.of(user.getUsername(), user.getKey()));
		}
	}

	private static void addValue(List<String> values, Object value) {
		if (value instanceof Issue) {
			values.addAll(List.of(((Issue) value).getKey(), ((Issue) value).getId().toString()));
		} else if (value instanceof Collection) {
			((Collection<?>) value).forEach(v -> addValue(values, v));
		} else if (value != null) {
			add(values, value.toString());
		}
	}

	/** cf[n], or the custom fields of that name. */
	private Collection<CustomField> customFields(String field) {
		Matcher cf = CF.matcher(field);
		if (cf.matches()) {
			CustomField customField = customFieldManager.getCustomFieldObject(Long.valueOf(cf.group(1)));
			return customField == null ? List.of() : List.of(customField);
		}
		return customFieldManager.getCustomFieldObjectsByName(field);
	}

	/** Recursive descent over the tokens of one JQL text. */
	private class Parser {
		private final List<String[]> tokens = new ArrayList<>();
		private int pos;

		Parser(String jql) {
			Matcher m = TOKEN.matcher(jql);
			int at = 0;
			while (at < jql.length() && m.find(at) && m.start() == at) {
				if (m.group(1) != null) {
					String q = m.group(1);
					tokens.add(new String[] {"value", q.substring(1, q.length() - 1).replaceAll("\\\\(.)", "$1")});
				} else if (m.group(2) != null) {
					tokens.add(new String[] {"sym", m.group(2)});
				} else if (m.group(3) != null) {
					tokens.add(new String[] {"word", m.group(3)});
				}
				at = m.end();
			}
			if (!jql.substring(at).isBlank()) {
				throw new IllegalArgumentException("Cannot read the query at: " + jql.substring(at));
			}
		}

		Clause parse() {
			Clause where = atEnd() ? null : or();
			if (!atEnd()) {
				throw new IllegalArgumentException("Unexpected '" + tokens.get(pos)[1] + "'");
			}
			return where;
		}

		private boolean atEnd() {
			// ORDER BY and all after it are dropped, so results keep the order of getAllIssues
			// rather than the sort Jira would apply.
			if (pos < tokens.size() && keyword("order")) {
				pos = tokens.size();
			}
			return pos >= tokens.size();
		}

		private boolean keyword(String word) {
			return pos < tokens.size() && tokens.get(pos)[0].equals("word") && tokens.get(pos)[1].equalsIgnoreCase(word);
		}

		private boolean symbol(String sym) {
			return pos < tokens.size() && tokens.get(pos)[0].equals("sym") && tokens.get(pos)[1].equals(sym);
		}

		private String next(String what) {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("Expected " + what + " at the end of the query");
			}
			return tokens.get(pos++)[1];
		}

		private Clause or() {
			List<Clause> clauses = new ArrayList<>(List.of(and()));
			while (!atEnd() && keyword("or")) {
				pos++;
				clauses.add(and());
			}
			return clauses.size() == 1 ? clauses.get(0) : new Clause.Junction("OR", clauses);
		}

		private Clause and() {
			List<Clause> clauses = new ArrayList<>(List.of(unary()));
			while (!atEnd() && keyword("and")) {
				pos++;
				clauses.add(unary());
			}
			return clauses.size() == 1 ? clauses.get(0) : new Clause.Junction("AND", clauses);
		}

		private Clause unary() {
			if (keyword("not")) {
				pos++;
				return new Clause.Junction("NOT", List.of(unary()));
			}
			if (symbol("(")) {
				pos++;
				Clause inner = or();
				expect(")");
				return inner;
			}
			return terminal();
		}

		private void expect(String sym) {
			if (!symbol(sym)) {
				throw new IllegalArgumentException("Expected '" + sym + "'");
			}
			pos++;
		}

		private Clause terminal() {
			if (pos < tokens.size() && tokens.get(pos)[0].equals("sym")) {
				throw new IllegalArgumentException("Expected a field name, found '" + tokens.get(pos)[1] + "'");
			}
			String field = next("a field name");
			if (!SYSTEM_FIELDS.contains(field.toLowerCase()) && customFields(field).isEmpty()) {
				throw new IllegalArgumentException("Field '" + field + "' does not exist");
			}
			Operator operator;
			if (keyword("in")) {
				pos++;
				operator = Operator.IN;
			} else if (keyword("not")) {
				pos++;
				if (!keyword("in")) {
					throw new IllegalArgumentException("Expected IN after NOT");
				}
				pos++;
				operator = Operator.NOT_IN;
			} else if (keyword("is")) {
				pos++;
				operator = Operator.IS;
				if (keyword("not")) {
					pos++;
					operator = Operator.IS_NOT;
				}
			} else {
				String sym = next("an operator");
				operator = null;
				for (Operator o : Operator.values()) {
					if (o.getDisplayString().equals(sym)) {
						operator = o;
					}
				}
				if (operator == null) {
					throw new IllegalArgumentException("Unknown operator '" + sym + "'");
				}
			}
			return new TerminalClauseImpl(field, operator, operand(operator == Operator.IN || operator == Operator.NOT_IN));
		}

		private Operand operand(boolean list) {
			if (keyword("empty") || keyword("null")) {
				pos++;
				return Operand.EMPTY;
			}
			if (list) {
				expect("(");
				List<String> values = new ArrayList<>();
				do {
					values.add(value());
				} while (symbol(",") && pos++ >= 0);
				expect(")");
				return Operand.of(values);
			}
			String word = value();
			if (symbol("(")) {
				pos++;
				while (!symbol(")")) {
					// Function arguments are skipped unread here, unlike Jira, which passes them
					// to the function.
					next("')'");
				}
				pos++;
				return new Operand(word + "()", List.of(), true);
			}
			return Operand.of(List.of(word));
		}

		private String value() {
			if (pos < tokens.size() && tokens.get(pos)[0].equals("sym")) {
				throw new IllegalArgumentException("Expected a value, found '" + tokens.get(pos)[1] + "'");
			}
			return next("a value");
		}
	}

	/** A parsed query, or the errors that kept the text from parsing. */
	public static class ParseResult {
		private final Query query;
		private final MessageSet errors;

		public ParseResult(Query query, MessageSet errors) {
			this.query = query;
			this.errors = errors;
		}

		public Query getQuery() {
			return query;
		}

		public MessageSet getErrors() {
			return errors;
		}

		public boolean isValid() {
			return !errors.hasAnyMessages();
		}
	}
}
