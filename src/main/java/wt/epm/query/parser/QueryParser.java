package wt.epm.query.parser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java_cup.runtime.Symbol;

import javax.naming.InvalidNameException;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.AggregateFunctionParamNode;
import wt.epm.query.parser.ast.AliasBasedNode;
import wt.epm.query.parser.ast.AliasNode;
import wt.epm.query.parser.ast.AnalyticFunctionNode;
import wt.epm.query.parser.ast.ArithmeticOperation;
import wt.epm.query.parser.ast.AtomNode;
import wt.epm.query.parser.ast.AttributeNode;
import wt.epm.query.parser.ast.BetweenNode;
import wt.epm.query.parser.ast.BinaryConditionNode;
import wt.epm.query.parser.ast.BinaryScalarExpNode;
import wt.epm.query.parser.ast.ClassDefinition;
import wt.epm.query.parser.ast.ClassFromItemNode;
import wt.epm.query.parser.ast.CompositeName;
import wt.epm.query.parser.ast.ConditionNode;
import wt.epm.query.parser.ast.ConfigSpecNode;
import wt.epm.query.parser.ast.ExistsNode;
import wt.epm.query.parser.ast.FromNode;
import wt.epm.query.parser.ast.FunctionNode;
import wt.epm.query.parser.ast.FunctionParamExpNode;
import wt.epm.query.parser.ast.FunctionParamStarNode;
import wt.epm.query.parser.ast.GroupByNode;
import wt.epm.query.parser.ast.HavingNode;
import wt.epm.query.parser.ast.InScalarExpListNode;
import wt.epm.query.parser.ast.InSubQueryNode;
import wt.epm.query.parser.ast.IsNullNode;
import wt.epm.query.parser.ast.JoinFromItemNode;
import wt.epm.query.parser.ast.LikeNode;
import wt.epm.query.parser.ast.LiteralBooleanNode;
import wt.epm.query.parser.ast.LiteralDateNode;
import wt.epm.query.parser.ast.LiteralNumberNode;
import wt.epm.query.parser.ast.LiteralStringNode;
import wt.epm.query.parser.ast.Node;
import wt.epm.query.parser.ast.NotNode;
import wt.epm.query.parser.ast.ObjectConfigSpecLineNode;
import wt.epm.query.parser.ast.OrderByItemNode;
import wt.epm.query.parser.ast.OrderByNode;
import wt.epm.query.parser.ast.ParameterNode;
import wt.epm.query.parser.ast.PartitionByNode;
import wt.epm.query.parser.ast.QueryContainer;
import wt.epm.query.parser.ast.QueryExpressionNode;
import wt.epm.query.parser.ast.QueryNode;
import wt.epm.query.parser.ast.QueryNodes;
import wt.epm.query.parser.ast.QuerySpecNode;
import wt.epm.query.parser.ast.RelationalExpNode;
import wt.epm.query.parser.ast.RootNode;
import wt.epm.query.parser.ast.ScalarExpListNode;
import wt.epm.query.parser.ast.ScalarExpNode;
import wt.epm.query.parser.ast.ScalarSubQueryNode;
import wt.epm.query.parser.ast.SelectItemNode;
import wt.epm.query.parser.ast.SelectNode;
import wt.epm.query.parser.ast.StringConfigSpecLineNode;
import wt.epm.query.parser.ast.SubQueryFromItemNode;
import wt.epm.query.parser.ast.TripleFromItemNode;
import wt.epm.query.parser.ast.UminusNode;
import wt.epm.query.parser.ast.WhereNode;

public class QueryParser {
	private static final char IDENT = 'I', NUMBER = 'N', STRING = 'S', PARAM = 'P', SYMBOL = 'Y', EOF = 'E';
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER",
			"UNION", "MINUS", "INTERSECT", "ALL", "DISTINCT", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS", "CONFIG",
			"LEFT", "RIGHT", "INNER", "OUTER", "JOIN", "AS", "ASC", "DESC", "NO", "OVER"));

	private final String query;
	private final List<String[]> tokens;
	private int pos = 0;
	private QueryContext context;
	private final List<AliasBasedNode> references = new ArrayList<AliasBasedNode>();

	private QueryParser(String query, List<String[]> tokens) {
		this.query = query;
		this.tokens = tokens;
	}

	public static QueryParser createParser(String query) throws QueryException {
		return new QueryParser(query, tokenize(query));
	}

	public Symbol parse() throws QueryException {
		this.pos = 0;
		this.references.clear();
		this.context = new QueryContext();
		QueryContainer container = parseQuery();
		if (kind() != EOF)
			error("end of query");
		for (AliasBasedNode reference : this.references)
			reference.getAliasedFromItemNode(true).increaseUsage(reference);
		if (!(container instanceof QueryNode))
			container = register(new QueryNode(container, null));
		return new Symbol(0, register(new RootNode(container)));
	}

	public Symbol debug_parse() throws QueryException {
		for (String[] token : this.tokens)
			System.err.println("# token " + token[0] + " \"" + token[1] + "\"");
		return parse();
	}

	private static List<String[]> tokenize(String s) throws QueryException {
		List<String[]> tokens = new ArrayList<String[]>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (Character.isJavaIdentifierStart(c) || ((c == ':') && (i + 1 < n) && Character.isJavaIdentifierStart(s.charAt(i + 1)))) {
				if (c == ':')
					start = ++i;
				while ((i < n) && Character.isJavaIdentifierPart(s.charAt(i)))
					i++;
				tokens.add(new String[] { String.valueOf(c == ':' ? PARAM : IDENT), s.substring(start, i) });
			} else if (Character.isDigit(c)) {
				while ((i < n) && (Character.isDigit(s.charAt(i)) || ((s.charAt(i) == '.') && (i + 1 < n) && Character.isDigit(s.charAt(i + 1)))))
					i++;
				tokens.add(new String[] { String.valueOf(NUMBER), s.substring(start, i) });
			} else if (c == '\'') {
				StringBuilder sb = new StringBuilder();
				while (true) {
					if (++i >= n)
						throw new QueryException("Unterminated string at " + start + ": " + s);
					if (s.charAt(i) == '\'') {
						if ((i + 1 < n) && (s.charAt(i + 1) == '\'')) {
							sb.append('\'');
							i++;
						} else
							break;
					} else
						sb.append(s.charAt(i));
				}
				i++;
				tokens.add(new String[] { String.valueOf(STRING), sb.toString() });
			} else {
				String two = i + 2 <= n ? s.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">="))
					i += 2;
				else if ("(),.*+-/=<>".indexOf(c) >= 0)
					i++;
				else
					throw new QueryException("Unexpected character '" + c + "' at " + i + ": " + s);
				tokens.add(new String[] { String.valueOf(SYMBOL), s.substring(start, i) });
			}
		}
		tokens.add(new String[] { String.valueOf(EOF), "<end>" });
		return tokens;
	}

	private char kind() {
		return this.tokens.get(this.pos)[0].charAt(0);
	}

	private String text() {
		return this.tokens.get(this.pos)[1];
	}

	private String next() {
		return this.tokens.get(this.pos++)[1];
	}

	private boolean isKeyword(String keyword) {
		return (kind() == IDENT) && text().equalsIgnoreCase(keyword);
	}

	private boolean acceptKeyword(String keyword) {
		boolean found = isKeyword(keyword);
		if (found)
			this.pos++;
		return found;
	}

	private void expectKeyword(String keyword) throws QueryException {
		if (!acceptKeyword(keyword))
			error(keyword);
	}

	private boolean isSymbol(String symbol) {
		return (kind() == SYMBOL) && text().equals(symbol);
	}

	private boolean acceptSymbol(String symbol) {
		boolean found = isSymbol(symbol);
		if (found)
			this.pos++;
		return found;
	}

	private void expectSymbol(String symbol) throws QueryException {
		if (!acceptSymbol(symbol))
			error("'" + symbol + "'");
	}

	private boolean isName() {
		return (kind() == IDENT) && !RESERVED.contains(text().toUpperCase());
	}

	private String expectName() throws QueryException {
		if (!isName())
			error("name");
		return next();
	}

	private String parseDottedName() throws QueryException {
		StringBuilder name = new StringBuilder(expectName());
		while (acceptSymbol("."))
			name.append('.').append(next());
		return name.toString();
	}

	private void error(String expected) throws QueryException {
		throw new QueryException("Query syntax error: " + expected + " expected but \"" + text() + "\" found (token " + this.pos + "): " + this.query);
	}

	private <T extends Node> T register(T node) throws QueryException {
		return new QuerySupport(this.context).registerNode(node);
	}

	private QueryContainer parseQuery() throws QueryException {
		QueryContainer left = parseQueryTerm();
		while (true) {
			QueryNodes.SetOperation operation;
			if (acceptKeyword("UNION"))
				operation = acceptKeyword("ALL") ? QueryNodes.SetOperation.UNION_ALL : QueryNodes.SetOperation.UNION;
			else if (acceptKeyword("MINUS"))
				operation = QueryNodes.SetOperation.MINUS;
			else if (acceptKeyword("INTERSECT"))
				operation = QueryNodes.SetOperation.INTERSECT;
			else
				break;
			left = register(new QueryExpressionNode(left, parseQueryTerm(), operation));
		}
		if (!acceptKeyword("CONFIG"))
			return left;
		expectKeyword("SPEC");
		QueryContext outer = this.context;
		this.context = left.getQueryStatement().getContext();
		try {
			AliasNode aliasNode = register(new AliasNode(expectName()));
			this.references.add(aliasNode);
			List<Node> lines = new ArrayList<Node>();
			do {
				if (kind() == PARAM)
					lines.add(register(new ObjectConfigSpecLineNode(register(new ParameterNode(next())))));
				else {
					String name = expectName();
					List<AtomNode> params = new ArrayList<AtomNode>();
					if (acceptSymbol("(")) {
						if (!isSymbol(")"))
							do
								params.add(parseAtom());
							while (acceptSymbol(","));
						expectSymbol(")");
					}
					lines.add(register(new StringConfigSpecLineNode(name, params)));
				}
			} while (acceptSymbol(",") || (kind() == PARAM) || (isName() && this.tokens.get(this.pos + 1)[1].equals("(")));
			this.context = outer;
			return register(new QueryNode(left, register(new ConfigSpecNode(aliasNode, lines, left.getQueryStatement()))));
		} finally {
			this.context = outer;
		}
	}

	private QueryContainer parseQueryTerm() throws QueryException {
		if (acceptSymbol("(")) {
			QueryContainer query = parseQuery();
			expectSymbol(")");
			return query;
		}
		return parseQuerySpec();
	}

	private QuerySpecNode parseQuerySpec() throws QueryException {
		expectKeyword("SELECT");
		QueryContext outer = this.context;
		this.context = new QueryContext(outer);
		try {
			boolean distinct = acceptKeyword("DISTINCT");
			if (!distinct)
				acceptKeyword("ALL");
			List<SelectItemNode> items = new ArrayList<SelectItemNode>();
			do {
				ScalarExpNode expression = parseExpression();
				String alias = acceptKeyword("AS") || isName() ? expectName() : null;
				items.add(register(new SelectItemNode(expression, alias, items.size())));
			} while (acceptSymbol(","));
			SelectNode select = register(new SelectNode(distinct, items));
			FromNode from = null;
			if (acceptKeyword("FROM")) {
				List<Node> fromItems = new ArrayList<Node>();
				do
					fromItems.add(parseFromItem());
				while (acceptSymbol(","));
				from = register(new FromNode(fromItems));
			}
			WhereNode where = acceptKeyword("WHERE") ? register(new WhereNode(parseCondition())) : null;
			GroupByNode groupBy = null;
			if (acceptKeyword("GROUP")) {
				expectKeyword("BY");
				groupBy = register(new GroupByNode(parseExpressionList()));
			}
			HavingNode having = acceptKeyword("HAVING") ? register(new HavingNode(parseCondition())) : null;
			return register(new QuerySpecNode(null, select, from, where, groupBy, having, parseOrderBy()));
		} finally {
			this.context = outer;
		}
	}

	private OrderByNode parseOrderBy() throws QueryException {
		if (!acceptKeyword("ORDER"))
			return null;
		expectKeyword("BY");
		List<OrderByItemNode> items = new ArrayList<OrderByItemNode>();
		do {
			ScalarExpNode expression = parseExpression();
			boolean asc = !acceptKeyword("DESC");
			if (asc)
				acceptKeyword("ASC");
			items.add(register(new OrderByItemNode(expression, asc)));
		} while (acceptSymbol(","));
		return register(new OrderByNode(items));
	}

	private Node parseFromItem() throws QueryException {
		if (isKeyword("LEFT") || isKeyword("RIGHT") || isKeyword("INNER") || isKeyword("JOIN")) {
			QueryNodes.JoinType joinType = QueryNodes.JoinType.INNER_JOIN;
			if (acceptKeyword("LEFT"))
				joinType = QueryNodes.JoinType.LEFT_OUTER_JOIN;
			else if (acceptKeyword("RIGHT"))
				joinType = QueryNodes.JoinType.RIGHT_OUTER_JOIN;
			else
				acceptKeyword("INNER");
			acceptKeyword("OUTER");
			expectKeyword("JOIN");
			ScalarExpNode left = parseExpression();
			expectSymbol("=");
			return register(new JoinFromItemNode(left, parseExpression(), joinType));
		}
		boolean leftOuterJoint = acceptSymbol("+");
		if (acceptSymbol("(")) {
			if (!leftOuterJoint && (isKeyword("SELECT") || isSymbol("("))) {
				QueryContainer query = parseQuery();
				expectSymbol(")");
				acceptKeyword("AS");
				return register(new SubQueryFromItemNode(register(new AliasNode(expectName())), query));
			}
			Node roleA = parseTripleRole();
			expectSymbol(",");
			Node link = parseTripleRole();
			expectSymbol(",");
			Node roleB = parseTripleRole();
			expectSymbol(")");
			return register(new TripleFromItemNode(roleA, link, roleB, leftOuterJoint, acceptSymbol("+")));
		}
		if (leftOuterJoint)
			error("'('");
		return parseClassItem(parseDottedName());
	}

	private Node parseTripleRole() throws QueryException {
		if (isSymbol(",") || isSymbol(")"))
			return null;
		String name = parseDottedName();
		return isName() || isKeyword("NO") || isKeyword("AS") ? parseClassItem(name) : register(new AliasNode(name));
	}

	private ClassFromItemNode parseClassItem(String className) throws QueryException {
		boolean includeDescendants = true;
		if (acceptKeyword("NO")) {
			expectKeyword("DESCENDANTS");
			includeDescendants = false;
		}
		acceptKeyword("AS");
		AliasNode alias = register(new AliasNode(expectName()));
		return register(new ClassFromItemNode(alias, new ClassDefinition(className, includeDescendants)));
	}

	private ConditionNode parseCondition() throws QueryException {
		ConditionNode left = parseAndCondition();
		while (acceptKeyword("OR"))
			left = register(new BinaryConditionNode(QueryNodes.LogicalOperation.OR, left, parseAndCondition()));
		return left;
	}

	private ConditionNode parseAndCondition() throws QueryException {
		ConditionNode left = parseNotCondition();
		while (acceptKeyword("AND"))
			left = register(new BinaryConditionNode(QueryNodes.LogicalOperation.AND, left, parseNotCondition()));
		return left;
	}

	private ConditionNode parseNotCondition() throws QueryException {
		if (acceptKeyword("NOT"))
			return register(new NotNode(parseNotCondition()));
		return parsePredicate();
	}

	private ConditionNode parsePredicate() throws QueryException {
		if (acceptKeyword("EXISTS")) {
			expectSymbol("(");
			QueryContainer query = parseQuery();
			expectSymbol(")");
			return register(new ExistsNode(query));
		}
		if (isSymbol("(")) {
			int save = this.pos;
			int referenceCount = this.references.size();
			try {
				this.pos++;
				ConditionNode condition = parseCondition();
				expectSymbol(")");
				return condition;
			} catch (QueryException e) {
				this.pos = save;
				this.references.subList(referenceCount, this.references.size()).clear();
			}
		}
		ScalarExpNode expression = parseExpression();
		boolean not = acceptKeyword("NOT");
		if (acceptKeyword("IN")) {
			if (acceptSymbol("(")) {
				if (isKeyword("SELECT") || isSymbol("(")) {
					QueryContainer query = parseQuery();
					expectSymbol(")");
					return register(new InSubQueryNode(expression, not, query));
				}
				List<ScalarExpNode> list = parseExpressionList();
				expectSymbol(")");
				return register(new InScalarExpListNode(expression, not, register(new ScalarExpListNode(list))));
			}
			return register(new InScalarExpListNode(expression, not, register(new ScalarExpListNode(parseAtom()))));
		}
		if (acceptKeyword("LIKE"))
			return register(new LikeNode(expression, parseAtom(), not));
		if (acceptKeyword("BETWEEN")) {
			AtomNode from = parseAtom();
			expectKeyword("AND");
			return register(new BetweenNode(expression, from, parseAtom(), not));
		}
		if (not)
			error("IN, LIKE or BETWEEN");
		if (acceptKeyword("IS")) {
			boolean isNot = acceptKeyword("NOT");
			expectKeyword("NULL");
			return register(new IsNullNode(expression, isNot));
		}
		QueryNodes.ComparisonOperation operation = null;
		String symbol = kind() == SYMBOL ? text() : "";
		if (symbol.equals("="))
			operation = QueryNodes.ComparisonOperation.EQ;
		else if (symbol.equals("<>") || symbol.equals("!="))
			operation = QueryNodes.ComparisonOperation.NE;
		else if (symbol.equals(">"))
			operation = QueryNodes.ComparisonOperation.GT;
		else if (symbol.equals(">="))
			operation = QueryNodes.ComparisonOperation.GE;
		else if (symbol.equals("<"))
			operation = QueryNodes.ComparisonOperation.LT;
		else if (symbol.equals("<="))
			operation = QueryNodes.ComparisonOperation.LE;
		else
			error("comparison");
		this.pos++;
		return register(new RelationalExpNode(operation, expression, parseExpression()));
	}

	private List<ScalarExpNode> parseExpressionList() throws QueryException {
		List<ScalarExpNode> list = new ArrayList<ScalarExpNode>();
		do
			list.add(parseExpression());
		while (acceptSymbol(","));
		return list;
	}

	private ScalarExpNode parseExpression() throws QueryException {
		ScalarExpNode left = parseTerm();
		while (isSymbol("+") || isSymbol("-"))
			left = register(new BinaryScalarExpNode(next().equals("+") ? ArithmeticOperation.ADD : ArithmeticOperation.SUB, left, parseTerm()));
		return left;
	}

	private ScalarExpNode parseTerm() throws QueryException {
		ScalarExpNode left = parseFactor();
		while (isSymbol("*") || isSymbol("/"))
			left = register(new BinaryScalarExpNode(next().equals("*") ? ArithmeticOperation.MUL : ArithmeticOperation.DIV, left, parseFactor()));
		return left;
	}

	private ScalarExpNode parseFactor() throws QueryException {
		if (acceptSymbol("-"))
			return kind() == NUMBER ? register(new LiteralNumberNode(parseNumber("-" + next()))) : register(new UminusNode(parseFactor()));
		if (acceptSymbol("(")) {
			ScalarExpNode expression;
			if (isKeyword("SELECT"))
				expression = register(new ScalarSubQueryNode(parseQuery()));
			else
				expression = parseExpression();
			expectSymbol(")");
			return expression;
		}
		if ((kind() != IDENT) || isKeyword("TRUE") || isKeyword("FALSE") || isKeyword("DATE") && (this.tokens.get(this.pos + 1)[0].charAt(0) == STRING))
			return parseAtom();
		String name = expectName();
		if (acceptSymbol("("))
			return parseFunction(name.toUpperCase());
		AliasBasedNode node;
		if (isSymbol(".") || (kind() == PARAM)) {
			StringBuilder attribute = new StringBuilder();
			while (acceptSymbol(".") || (kind() == PARAM))
				attribute.append(attribute.length() == 0 ? "" : kind() == PARAM ? ":" : ".").append(next());
			try {
				node = register(new AttributeNode(name, new CompositeName(attribute.toString())));
			} catch (InvalidNameException e) {
				throw new QueryException(e);
			}
		} else
			node = register(new AliasNode(name));
		this.references.add(node);
		return node;
	}

	private ScalarExpNode parseFunction(String name) throws QueryException {
		Node params;
		if (acceptSymbol("*"))
			params = register(new FunctionParamStarNode());
		else if (isKeyword("DISTINCT") || isKeyword("ALL"))
			params = register(new AggregateFunctionParamNode(next().equalsIgnoreCase("DISTINCT"), parseExpression()));
		else
			params = register(new FunctionParamExpNode(isSymbol(")") ? null : parseExpressionList()));
		expectSymbol(")");
		if (!acceptKeyword("OVER"))
			return register(new FunctionNode(name, params));
		expectSymbol("(");
		PartitionByNode partitionBy = null;
		if (acceptKeyword("PARTITION")) {
			expectKeyword("BY");
			partitionBy = register(new PartitionByNode(parseExpressionList()));
		}
		OrderByNode orderBy = parseOrderBy();
		expectSymbol(")");
		return register(new AnalyticFunctionNode(name, params, partitionBy, orderBy));
	}

	private AtomNode parseAtom() throws QueryException {
		if (acceptSymbol("(")) {
			AtomNode atom = parseAtom();
			expectSymbol(")");
			return atom;
		}
		switch (kind()) {
		case PARAM:
			return register(new ParameterNode(next()));
		case STRING:
			return register(new LiteralStringNode(next()));
		case NUMBER:
			return register(new LiteralNumberNode(parseNumber(next())));
		case SYMBOL:
			if (acceptSymbol("-") && (kind() == NUMBER))
				return register(new LiteralNumberNode(parseNumber("-" + next())));
			break;
		default:
			if (isKeyword("TRUE") || isKeyword("FALSE"))
				return register(new LiteralBooleanNode(Boolean.valueOf(next())));
			if (acceptKeyword("DATE") && (kind() == STRING)) {
				String date = next();
				try {
					return register(new LiteralDateNode(Timestamp.valueOf(date.length() == 10 ? date + " 00:00:00" : date)));
				} catch (IllegalArgumentException e) {
					throw new QueryException(e);
				}
			}
		}
		error("value or parameter");
		return null;
	}

	private static Number parseNumber(String text) {
		return text.indexOf('.') < 0 ? (Number) Long.valueOf(text) : (Number) new BigDecimal(text);
	}
}
