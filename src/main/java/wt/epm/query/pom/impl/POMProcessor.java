/*
 * Translates a parsed query tree into persistence-layer query specifications and runs them. Nodes
 * dispatch back into one overloaded generate method, which leaves its product (a table, condition,
 * column, statement spec or evaluator) in the shared result field. The typed helpers call
 * generateNode and cast that field, so a caller must take each result before it generates the next
 * node. ScopeSupport scopes track the current QuerySpec, the clause being built (its mode) and the
 * from-item indexes a condition refers to. execute wraps a collector in a ResultProcessor,
 * generates an evaluator from the context's root node through a tracing proxy, and lets that
 * evaluator run its specs through execute(StatementSpec, ResultProcessor).
 */
package wt.epm.query.pom.impl;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.DatastoreFunction;
import wt.dataservice.SQLServer;
import wt.epm.query.AbstractQuery;
import wt.epm.query.Query;
import wt.epm.query.QueryCartageCollector;
import wt.epm.query.QueryCollector;
import wt.epm.query.QueryException;
import wt.epm.query.QueryObjectCollector;
import wt.epm.query.QueryProcessor;
import wt.epm.query.QueryProcessorContext;
import wt.epm.query.parser.ast.AggregateFunctionParamNode;
import wt.epm.query.parser.ast.AliasBasedNode;
import wt.epm.query.parser.ast.AliasNode;
import wt.epm.query.parser.ast.AliasedFromItemNode;
import wt.epm.query.parser.ast.AnalyticFunctionNode;
import wt.epm.query.parser.ast.ArithmeticOperation;
import wt.epm.query.parser.ast.AtomListFromItemNode;
import wt.epm.query.parser.ast.AtomListNode;
import wt.epm.query.parser.ast.AtomNode;
import wt.epm.query.parser.ast.AttributeNode;
import wt.epm.query.parser.ast.BetweenNode;
import wt.epm.query.parser.ast.BinaryConditionNode;
import wt.epm.query.parser.ast.BinaryScalarExpNode;
import wt.epm.query.parser.ast.ClassDefinition;
import wt.epm.query.parser.ast.ClassFromItemNode;
import wt.epm.query.parser.ast.ClassListFromItemNode;
import wt.epm.query.parser.ast.ConditionNode;
import wt.epm.query.parser.ast.ConfigSpecNode;
import wt.epm.query.parser.ast.ExistsNode;
import wt.epm.query.parser.ast.FromNode;
import wt.epm.query.parser.ast.FunctionNode;
import wt.epm.query.parser.ast.FunctionParamExpNode;
import wt.epm.query.parser.ast.FunctionParamStarNode;
import wt.epm.query.parser.ast.Generatable;
import wt.epm.query.parser.ast.Generator;
import wt.epm.query.parser.ast.GroupByNode;
import wt.epm.query.parser.ast.HavingNode;
import wt.epm.query.parser.ast.InAtomListNode;
import wt.epm.query.parser.ast.InNode;
import wt.epm.query.parser.ast.InScalarExpListNode;
import wt.epm.query.parser.ast.InSubQueryNode;
import wt.epm.query.parser.ast.IsNullNode;
import wt.epm.query.parser.ast.JoinFromItemNode;
import wt.epm.query.parser.ast.LikeNode;
import wt.epm.query.parser.ast.LiteralBooleanNode;
import wt.epm.query.parser.ast.LiteralDateNode;
import wt.epm.query.parser.ast.LiteralNode;
import wt.epm.query.parser.ast.LiteralNumberNode;
import wt.epm.query.parser.ast.LiteralStringNode;
import wt.epm.query.parser.ast.NavigateNode;
import wt.epm.query.parser.ast.Node;
import wt.epm.query.parser.ast.NotNode;
import wt.epm.query.parser.ast.ObjectConfigSpecLineNode;
import wt.epm.query.parser.ast.OrderByItemNode;
import wt.epm.query.parser.ast.OrderByNode;
import wt.epm.query.parser.ast.ParameterNode;
import wt.epm.query.parser.ast.PartitionByNode;
import wt.epm.query.parser.ast.QueryAtomListNode;
import wt.epm.query.parser.ast.QueryContainer;
import wt.epm.query.parser.ast.QueryExpressionNode;
import wt.epm.query.parser.ast.QueryNode;
import wt.epm.query.parser.ast.QueryNodes;
import wt.epm.query.parser.ast.QuerySpecNode;
import wt.epm.query.parser.ast.RecursionNode;
import wt.epm.query.parser.ast.RelationalExpNode;
import wt.epm.query.parser.ast.RootNode;
import wt.epm.query.parser.ast.ScalarExpListNode;
import wt.epm.query.parser.ast.ScalarExpNode;
import wt.epm.query.parser.ast.ScalarSubQueryNode;
import wt.epm.query.parser.ast.SelectItemNode;
import wt.epm.query.parser.ast.SelectNode;
import wt.epm.query.parser.ast.StopIfNode;
import wt.epm.query.parser.ast.StringConfigSpecLineNode;
import wt.epm.query.parser.ast.SubQueryFromItemNode;
import wt.epm.query.parser.ast.TripleFromItemNode;
import wt.epm.query.parser.ast.UminusNode;
import wt.epm.query.parser.ast.UseAsNode;
import wt.epm.query.parser.ast.ValueConverter;
import wt.epm.query.parser.ast.VirtualSelectItemNode;
import wt.epm.query.parser.ast.WhereNode;
import wt.epm.query.pom.BaselineConfigSpecHandler;
import wt.epm.query.pom.CollectUnresolvedMastersConfigRuleHandler;
import wt.epm.query.pom.GeneralConfigSpecHandler;
import wt.epm.query.pom.LatestConfigSpecHandler;
import wt.epm.query.pom.LatestFoundHandler;
import wt.epm.query.pom.MatchUsingAsStoredHandler;
import wt.epm.query.pom.NotButCouldBeCompatibleHandler;
import wt.epm.query.pom.WTConfigurationRuleHandler;
import wt.epm.query.pom.WorkspaceConfigSpecHandler;
import wt.fc.EnumeratedType;
import wt.fc.ForeignKeyLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.TableOfDate;
import wt.fc.TableOfNumber;
import wt.fc.TableOfVarchar2;
import wt.fc.WTReference;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeItemBuilder;
import wt.pds.AttributeMapInfo;
import wt.pds.DMLGenerator;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.EnumeratedTypeItemBuilder;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ReferenceJoinCondition;
import wt.pds.ResultBuilder;
import wt.pds.SQLDatabasePds;
import wt.pds.StandardACProcessor;
import wt.pds.StatementBuilder;
import wt.pds.StatementParameterFactory;
import wt.pds.StatementSpec;
import wt.pom.WTConnection;
import wt.query.AnalyticFunction;
import wt.query.ArrayExpression;
import wt.query.ArrayTableExpression;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ColumnListExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.KeywordExpression;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.NullTableExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.RangeExpression;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionForeignKey;
import wt.vc.config.ConfigSpec;

/**
 * Query processor based on default PDS query engine.
 * 
 */
public class POMProcessor implements QueryProcessor, Generator {

	public POMProcessor() {
	}

	// Context
	// ===============================================================================

	private QueryProcessorContext context;

	public QueryProcessorContext getContext() {
		return context;
	}

	/**
	 * POMProcessor created and setContext(context) is called just before
	 * execute().
	 */
	public void setContext(QueryProcessorContext context) throws QueryException {
		this.context = context;
	}

	/**
	 * Builds map from key to object.
	 * <p>
	 * key of object is needed to compare it to another objects without
	 * refreshing them from database. In POM case key is long_id of object.
	 */

	public Map<? extends Object, ? extends Object> indexObjectsByKey(Collection<? extends Object> objectList) throws QueryException {
		// Keys come from convertToLongIdIfPersistable, so persistables, references, identifiers
		// and numbers all index under a Long id, and objects can be matched without being
		// refreshed.
		return indexByLongId(objectList);
	}

	/**
	 * Returns key of object.
	 * <p>
	 * key of object is needed to compare it to another objects without
	 * refreshing them from database. In POM case key is long_id of object.
	 */
	public Object getObjectKey(Object o) throws QueryException {
		// Returns the same Long key that indexObjectsByKey uses. Values of other types come back
		// unchanged.
		return convertToLongIdIfPersistable(o);
	}

	/**
	 * Runs in two phases. First it generates the whole evaluator tree from the context's root
	 * node, then it executes that tree against the result processor.
	 */
	private void executeInteranal(ResultProcessor rp) throws QueryException {
		RootNode rootNode = context.getRootNode();
		Evaluator evaluator = null;
		Generator old = generator;
		// The tracing proxy is installed only for the generation phase. The finally block restores
		// the previous generator even when generation throws, so a failed query leaves later
		// generate calls untraced.
		this.generator = createGeneratorTracer(generator, scopeSupport);
		context.log("== Generation is started ...");
		try {
			evaluator = generateEvaluator(rootNode);
		} finally {
			generator = old;
			context.log("== Generation is finished.");
		}
		// Execution starts only after the generator has been restored. Any generation that
		// evaluators trigger while running therefore goes straight to the previous generator.
		evaluator.execute(rp);
	}

	/**
	 * Adapts the three supported collector kinds to a ResultProcessor and then delegates to
	 * executeInteranal. A POMQueryCollector supplies its own processor. The other two kinds get
	 * anonymous adapters, and any other collector type is rejected.
	 */
	public void execute(final QueryCollector collector) throws QueryException {

		ResultProcessor rp = null;
		if (collector instanceof POMQueryCollector) {
			rp = ((POMQueryCollector) collector).getResultProcessor();
		} else if (collector instanceof QueryObjectCollector) {
			final QueryObjectCollector qoc = (QueryObjectCollector) collector;
			final int index = qoc.getSelectIndex();
			// Each result row is either a single object (one select item) or an Object[] (several
			// items). The adapter passes only the column at the collector's select index. For
			// example, a row [a, b, c] with index 2 yields c, while a non-array row accepts only
			// index 0.
			rp = new POMResultProcessor() {
				@Override
				public void addResult(Object result) throws WTException {
					Object o = null;
					if (!result.getClass().isArray()) {
						if (index == 0) {
							o = result;
						} else {
							invalidSelectItemIndex(index);
						}
					} else {
						// Negative indexes and indexes at or past the row length go to
						// invalidSelectItemIndex. With a 3-element row, index 3 is out of range.
						if ((index < 0) || (index >= ((Object[]) result).length)) {
							invalidSelectItemIndex(index);
						} else
							o = ((Object[]) result)[index];
					}
					qoc.addObject(o);
				}
			};
		} else if (collector instanceof QueryCartageCollector) {
			final QueryCartageCollector qcc = (QueryCartageCollector) collector;
			rp = new POMResultProcessor() {
				@Override
				public void addResult(Object result) throws WTException {
					// A single-column row is wrapped into a one-element array, so the cartage
					// collector always receives an array.
					Object[] values = result.getClass().isArray() ? ((Object[]) result) : new Object[] { result };
					qcc.addCartage(values);
				}
			};
		} else {
			// Any collector type other than the three handled above ends here, before anything is
			// generated.
			throw new QueryException("Unsupported query collector type: class=" + collector);
		}
		executeInteranal(rp);
	}

	// Result of the last generation
	private Object result = null;

	/**
	 * The typed generate helpers below all follow one pattern. generateNode fills the shared
	 * result field and the helper casts it to the type the caller expects. A node that produces a
	 * different type fails here with a ClassCastException.
	 */
	private TableExpression generateTableExpression(Generatable node) throws QueryException {
		generateNode(node);
		return (TableExpression) result;
	}

	private WhereExpression generateConditionExpression(Generatable node) throws QueryException {
		generateNode(node);
		return (WhereExpression) result;
	}

	private RelationalExpression generateRelationalExpression(Generatable node) throws QueryException {
		generateNode(node);
		return (RelationalExpression) result;
	}

	private ColumnExpression generateScalarExpression(Generatable node) throws QueryException {
		generateNode(node);
		return (ColumnExpression) result;
	}

	private ConstantExpression generateConstantExpression(Generatable node) throws QueryException {
		generateNode(node);
		return (ConstantExpression) result;
	}

	StatementSpec generateStatementSpec(QueryContainer node) throws QueryException {
		generateNode(node);
		return (StatementSpec) result;
	}

	Evaluator generateEvaluator(Node node) throws QueryException {
		generateNode(node);
		return (Evaluator) result;
	}

	// Generation engine
	// =======================================================
	private LinkedList<Generatable> generationStack = new LinkedList<Generatable>();

	/**
	 * Clears result before dispatch, so a null node, or a generator that produces nothing, yields
	 * null. The node stays on generationStack for the duration of its own generate call.
	 */
	Object generateNode(Generatable node) throws QueryException {
		result = null;
		if (node != null) {
			generationStack.add(node);
			node.generate(generator);
			generationStack.removeLast();
		}
		return result;
	}

	/**
	 * Dispatches each node directly, without clearing result or touching generationStack. It is
	 * used for clause item lists whose generators work by side effects on the current QuerySpec
	 * rather than through result.
	 */
	private void generateCollection(Collection<? extends Generatable> collection) throws QueryException {
		if (collection != null) {
			for (Generatable node : collection) {
				node.generate(generator);
			}
		}
	}

	/**
	 * Fallback overload reached for node types that have no specific generate method. It always
	 * throws.
	 */
	public void generate(Generatable node) throws QueryException {
		throw new QueryException("Interanal error: generator for node type \"" + (node == null ? "<unnone>" : node.getClass().getName()) + "\" is not defined");
	}

	// Query is a statement spec
	// ==============================================================
	/* wt.epm.query.parser.ast.RootNode */
	public void generate(RootNode node) throws QueryException {
		// The root adds no wrapper of its own. Its result is whatever its query container
		// generates.
		generateNode(node.getQueryContainer());
	}

	/* wt.epm.query.parser.ast.QueryNode */
	public void generate(QueryNode node) throws QueryException {

		// A query node opens its own QuerySpec scope, which is popped in finally even when
		// generation fails. A config spec's aliased from-item is generated first, so it is
		// registered in the scope before the query body refers to it.
		scopeSupport.pushScope(node, new QuerySpecPOMScope(this));
		try {
			ConfigSpecNode configSpecNode = node.getConfigSpec();
			if (configSpecNode != null) {
				generateNode(configSpecNode.getAliasNode().getAliasedFromItemNode(true));
			}
			scopeSupport.reuseScope();

			StatementSpec statementSpec = generateStatementSpec(node.getQueryContainer());
			StatementSpecEvaluator nodeEvaluator = new StatementSpecEvaluator(this, statementSpec);
			// With no config spec, generateEvaluator(null) returns null and the plain
			// StatementSpecEvaluator is kept. Otherwise the evaluator generated for the config
			// spec takes over and is handed the same statement spec.
			StatementSpecEvaluator eval = (StatementSpecEvaluator) generateEvaluator(configSpecNode);
			if (eval != null) {
				eval.setStatementSpec(statementSpec);
				nodeEvaluator = eval;
			}
			result = nodeEvaluator;
		} finally {
			scopeSupport.popScope();
		}
	}

	/* wt.epm.query.parser.ast.QueryExpressionNode */

	private static final Map<QueryNodes.SetOperation, SetOperator> setOperationMap = new HashMap<QueryNodes.SetOperation, SetOperator>() {
		{
			put(QueryNodes.SetOperation.UNION, SetOperator.UNION);
			put(QueryNodes.SetOperation.UNION_ALL, SetOperator.UNION_ALL);
			put(QueryNodes.SetOperation.MINUS, SetOperator.MINUS);
			put(QueryNodes.SetOperation.INTERSECT, SetOperator.INTERSECT);
		}
	};

	/**
	 * Builds a compound spec from the left and right sub-queries, generated in that order. The set
	 * operator comes from setOperationMap, which maps UNION, UNION_ALL, MINUS and INTERSECT.
	 * Advanced query mode is enabled on the compound spec.
	 */
	public void generate(QueryExpressionNode node) throws QueryException {
		try {
			StatementSpec s1 = generateStatementSpec(node.getLeft());
			StatementSpec s2 = generateStatementSpec(node.getRight());
			CompoundQuerySpec querySpec = new CompoundQuerySpec();
			querySpec.setAdvancedQueryEnabled(true);
			querySpec.setSetOperator(setOperationMap.get(node.getOperation()));
			querySpec.addComponent(s1);
			querySpec.addComponent(s2);
			result = querySpec;
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.QuerySpecNode */
	public void generate(QuerySpecNode node) throws QueryException {
		// Generates the clauses of a single SELECT block inside a fresh scope. FROM is generated
		// before everything else, because the select list, conditions and ordering look up the
		// from-item indexes that FROM registers in the scope.
		scopeSupport.pushScope(node, new QuerySpecPOMScope(this));
		try {
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			QuerySpec querySpec = scope.getQuerySpec();
			if (node.getHints() != null) {
				try {
					for (String hint : node.getHints()) {
						querySpec.appendHint(hint);
					}
				} catch (WTException e) {
					throw new QueryException(e);
				}
			}
			// A block without FROM gets a NullTableExpression, so the spec still has a table
			// expression to select from.
			if (node.getFrom() == null) {
				querySpec.appendFrom(new NullTableExpression());
			} else {
				generateNode(node.getFrom());
			}
			// Each clause generator switches the scope mode (SELECT, WHERE, GROUPBY, HAVING,
			// ORDERBY) before it generates its items. Alias-based expressions behave differently
			// depending on that mode.
			generateNode(node.getSelect());
			generateNode(node.getWhere());
			generateNode(node.getGroupBy());
			generateNode(node.getHaving());
			generateNode(node.getOrderBy());
			result = querySpec;
		} finally {
			scopeSupport.popScope();
		}
	}

	/* wt.epm.query.parser.ast.QueryAtomListNode */
	public void generate(QueryAtomListNode node) throws QueryException {
		try {
			// A bare atom list becomes a one-table query. Its FROM is the array table, and its
			// select list is the table's resolved column list inserted as a raw keyword
			// expression.
			QuerySpec querySpec = new QuerySpec();
			ArrayTableExpression0 arrayTableExpression = (ArrayTableExpression0) generateTableExpression(node.getAtomList());
			querySpec.appendFrom(arrayTableExpression);
			querySpec.appendSelect(new KeywordExpression(arrayTableExpression.resolveSelectList()), true);
			result = querySpec;
		} catch (wt.query.QueryException e) {
			throw new QueryException(e);
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.RecursionNode */
	public void generate(RecursionNode node) throws QueryException {
		result = new RecursionEvaluator(this, node);
	}

	/* wt.epm.query.parser.ast.StopIfNode */
	public void generate(StopIfNode node) throws QueryException {
		UseAsNode useAsNode = node.getUseAs();
		// A STOP IF with a USE AS part is rejected. Only the plain form gets a StopIfEvaluator.
		if (useAsNode != null)
			throw new QueryException("This feature is not supported yet");

		result = new StopIfEvaluator(this, node);
	}

	/* wt.epm.query.parser.ast.NavigateNode */
	public void generate(NavigateNode node) throws QueryException {
		throw new QueryException("This feature is not supported yet");
	}

	/* wt.epm.query.parser.ast.UseAsNode */
	public void generate(UseAsNode node) throws QueryException {
	}

	// Query sub-block
	// ====================================================
	/* wt.epm.query.parser.ast.SelectNode */
	public void generate(SelectNode node) throws QueryException {
		try {
			// Sets SELECT mode and the DISTINCT flag, then lets each select item add itself to the
			// current QuerySpec.
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			scope.setMode(POMScope.Mode.SELECT);
			scope.getQuerySpec().setDistinct(node.isDistinct());
			generateCollection(node.getSelectList());
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Adds a column to the select list together with the item builder that reads it back. A null
	 * or empty alias leaves the column unaliased. setQuerySet(true) is applied after every
	 * appended column.
	 */
	private static void appendSelect(QuerySpec query, ColumnExpression columnExpression, int[] fromIndex, String columnAlias) throws QueryException {
		try {
			if ((columnAlias != null) && (columnAlias.length() > 0))
				columnExpression.setColumnAlias(columnAlias);
			Class<?> javaType = columnExpression.getJavaType();
			AttributeItemBuilder itemBuilder = null;
			// Enumerated-type columns get an EnumeratedTypeItemBuilder, which is given only the
			// first from index. All other columns are read by a plain AttributeItemBuilder that
			// receives the whole index array.
			if ((javaType != null) && EnumeratedType.class.isAssignableFrom(javaType)) {
				itemBuilder = new EnumeratedTypeItemBuilder(fromIndex[0], columnExpression, javaType.getName());
			} else {
				itemBuilder = new AttributeItemBuilder(new ColumnExpression[] { columnExpression }, fromIndex, false);
			}
			query.getResultBuilder().addItemBuilder(itemBuilder);
			query.setQuerySet(true);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.SelectItemNode */
	public void generate(SelectItemNode node) throws QueryException {
		try {
			// Condition indexes are cleared before and after each item. The from-indexes collected
			// while the expression is generated therefore belong to this item alone and are passed
			// as its fromIndex array.
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			scope.clearConditionIndexes();

			ScalarExpNode expression = node.getExpression();
			// A bare alias selects the whole object of that from item, so it is marked as selected
			// instead of being appended as a column.
			if (expression instanceof AliasNode) {
				AliasedFromItemNode fromItem = ((AliasNode) expression).getAliasedFromItemNode(true);
				scope.getQuerySpec().setSelect(scope.getFromItemIndex(fromItem), true);
			} else {
				ColumnExpression column = generateScalarExpression(expression);
				String alias = node.getAlias();
				int[] fromIndex = scope.getConditionIndexes();
				appendSelect(scope.getQuerySpec(), column, fromIndex, alias);
			}
			scope.clearConditionIndexes();
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.VirtualSelectItemNode */
	public void generate(VirtualSelectItemNode node) throws QueryException {
		try {
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			// A virtual select item takes a NULL column slot in the select list without adding an
			// item builder.
			scope.getQuerySpec().appendSelect(KeywordExpression.NULL, false);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.FromNode */
	public void generate(FromNode node) throws QueryException {
		// Sets FROM mode and generates each from item. Items register their own table indexes in
		// the current scope.
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		scope.setMode(POMScope.Mode.FROM);
		generateCollection(node.getItems());
	}

	public boolean isCanBeIgnored(ClassFromItemNode node) throws QueryException {
		// A class from item is skipped when nothing uses it (usage 0) and its class is a
		// ForeignKeyLink. Triples join such links through the reference attribute on the role
		// instead of the link table.
		return node.getUsage() == 0 && ForeignKeyLink.class.isAssignableFrom(node.getJavaClass(context));
	}

	/**
	 * Adds a table expression to the FROM clause and records the returned index against the node,
	 * so later column and join generation can find it. It enables advanced query mode because such
	 * tables are not plain class lists.
	 */
	private void registerFromItem(AliasedFromItemNode node, TableExpression tableExpression) throws QueryException {
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		QuerySpec query = scope.getQuerySpec();
		query.setAdvancedQueryEnabled(true);
		scope.setFromItemIndex(node, query.appendFrom(tableExpression));
	}

	/* wt.epm.query.parser.ast.ClassFromItemNode */
	public void generate(ClassFromItemNode node) throws QueryException {

		try {
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			// An alias that the scope already knows is not appended a second time. The same holds
			// for ignorable foreign-key links.
			if (scope.hasAliasedFromItemNode(node.getAlias().getAlias(), true) || isCanBeIgnored(node)) {
				return;
			}
			QuerySpec query = scope.getQuerySpec();
			int idx = query.appendClassList(node.getJavaClass(context), false);
			scope.setFromItemIndex(node, idx);
			query.setDescendantsIncluded(node.isInludeDescendants(), idx);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.ClassListFromItemNode */
	@SuppressWarnings("unchecked")
	public void generate(ClassListFromItemNode node) throws QueryException {
		try {
			// Turns a list of classes into a single derived table: a UNION ALL with one component
			// query per class.
			List<ClassDefinition> listClasses = node.getClassDefinitions();

			// Nothing is generated for an empty or null class list, or when the node already has a
			// table expression, so repeated generation appends the table only once.
			if ((listClasses == null) || (listClasses.size() <= 0) || (scopeSupport.getTableExpression(node) != null)) {
				return;
			}

			CompoundQuerySpec query = new CompoundQuerySpec();
			query.setSetOperator(SetOperator.UNION_ALL);

			Map usageMap = node.getUsageMap();
			int usageSize = (usageMap == null) ? 0 : usageMap.size();

			String alias = null;
			String[] columnAliasByIndex = null;
			int index = 0;

			Map<QuerySpec, ColumnExpression[]> metaMap = null;

			// When attributes of this item are used, every component must expose the same columns
			// in the same positions. A shared alias stem "f" + getNextAlias() is reserved for
			// columns that some classes lack.
			if (usageSize > 0) {

				alias = "f" + scopeSupport.getNextAlias();
				metaMap = new HashMap<QuerySpec, ColumnExpression[]>();
				columnAliasByIndex = new String[usageSize];
			}

			// Entry list
			Class<?>[] entryClasses = new Class<?>[listClasses.size()];
			int entryClassIdx = 0;
			for (ClassDefinition definition : listClasses) {
				QuerySpec componentQuery = new QuerySpec();
				Class javaClass = definition.getJavaClass(context);
				entryClasses[entryClassIdx++] = javaClass;
				int idx = componentQuery.appendClassList(javaClass, false);
				componentQuery.setDescendantsIncluded(definition.isInludeDescendants(), idx);

				if (usageSize > 0) {
					ColumnExpression[] columnExpressions = new ColumnExpression[usageSize];
					int metaIndex = 0;
					for (Object o : usageMap.values()) {
						AliasBasedNode aliasBasedNode = (AliasBasedNode) o;
						String attributeName = getAttributeName(aliasBasedNode);
						try {
							// If a class has no such attribute, the component selects NULL in that
							// position. The first component that lacks it names the column with
							// the stem plus a counter. For example, with stem f3 and two used
							// attributes, a class missing the second selects NULL AS f30.
							columnExpressions[metaIndex] = new ClassAttribute(componentQuery.getClassAt(0), attributeName);
						} catch (wt.query.QueryException e) {
							columnExpressions[metaIndex] = KeywordExpression.newKeywordExpression(KeywordExpression.NULL);
							if (columnAliasByIndex[metaIndex] == null)
								columnAliasByIndex[metaIndex] = alias + index++;
						}
						++metaIndex;
					}
					metaMap.put(componentQuery, columnExpressions);
				} else {
					// With no attribute usages, each component selects only the object id, and
					// components are added in list order.
					componentQuery.appendSelectAttribute(ATTR_ID, 0, false);
					query.addComponent(componentQuery);
				}
			}

			// Components with usages are added only after all aliases are known, so a NULL column
			// named by a later class can still give its alias to earlier components. They are
			// added in HashMap iteration order, not list order.
			if (metaMap != null) {
				for (Map.Entry<QuerySpec, ColumnExpression[]> entry : metaMap.entrySet()) {
					QuerySpec componentQuery = entry.getKey();
					ColumnExpression[] columnExpressions = entry.getValue();
					for (int i = 0; i < columnExpressions.length; ++i) {
						appendSelect(componentQuery, columnExpressions[i], new int[] { 0 }, columnAliasByIndex[i]);
					}
					query.addComponent(componentQuery);
				}
			}

			// The union is wrapped as a sub-select that reports its component classes, and it is
			// registered as this node's from item.
			registerFromItem(node, buildSubSelectExpression(query));

		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}

	}

	/* wt.epm.query.parser.ast.SubQueryFromItemNode */
	public void generate(SubQueryFromItemNode node) throws QueryException {
		// A sub-query from item is generated only once and only when something uses it. Its
		// statement spec becomes a registered sub-select table.
		if ((scopeSupport.getTableExpression(node) == null) && (node.getUsage() != 0)) {
			StatementSpec statementSpec = generateStatementSpec(node.getQueryContainer());
			registerFromItem(node, buildSubSelectExpression(statementSpec));
		}
	}

	/* wt.epm.query.parser.ast.AtomListFromItemNode */
	public void generate(AtomListFromItemNode node) throws QueryException {
		// The atom list generates an array table expression, which is registered directly as the
		// from item.
		registerFromItem(node, generateTableExpression(node.getAtomList()));
	}

	/* wt.epm.query.parser.ast.TripleFromItemNode */
	public void generate(TripleFromItemNode node) throws QueryException {
		try {
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();

			// Joins a link with its roles. Usage counts are raised before the from items are
			// generated, so that the items needed for the join are not skipped as unused, and the
			// join conditions are appended afterwards.
			node.checkOuterJoint();

			AliasedFromItemNode linkNode = node.getLink();
			AliasedFromItemNode roleANode = node.getRoleA();
			AliasedFromItemNode roleBNode = node.getRoleB();

			boolean leftOuterJoint = node.isLeftOuterJoint();
			boolean rightOuterJoint = node.isRightOuterJoint();

			Class linkClass = null;

			if (linkNode instanceof ClassFromItemNode) {
				linkClass = ((ClassFromItemNode) linkNode).getJavaClass(context);
			}

			// A foreign-key link has no rows to join through, so one role is joined directly to
			// the other through the reference attribute "<referenceName>Reference". Both roles
			// must therefore be present.
			boolean linkIsForeignKey = (linkClass != null) && ForeignKeyLink.class.isAssignableFrom(linkClass);
			if (linkIsForeignKey) {
				if ((roleANode == null) || (roleBNode == null))
					throw new QueryException("Triple with foreign key link must have both roles : linkAlias=" + linkNode.getAlias() + ", linkClass=" + linkClass);

				LinkInfo linkInfo = WTIntrospector.getLinkInfo(linkClass);
				String referenceName = linkInfo.getReferenceName();
				String referenceNameAlias = referenceName + "Reference";

				// b decides which side holds the reference. It is true (B refers to A) when role A
				// has cardinality 1. When role B also has cardinality 1, b is true only if the
				// reference name equals role A's name. For example, in a one-to-one link whose
				// reference is named after role A, B carries the reference.
				boolean b = linkInfo.getRoleA().getCardinality() == 1; // true - One
																		// a to many b
				if (linkInfo.getRoleB().getCardinality() == 1) { // true - One/One or
																	// many/One
					// use roleA as main master to avoid one/one case
					b = referenceName.equals(linkInfo.getRoleA().getName());
				}

				// The referring role gets a usage on the reference alias and the referred role a
				// plain usage. The link node gets none here, so unless something else uses it,
				// isCanBeIgnored skips it during generation.
				if (b) { // One a to many b or On a/On b
					roleBNode.increaseUsage(referenceNameAlias);
					roleANode.increaseUsage();
				} else {
					roleANode.increaseUsage(referenceNameAlias);
					roleBNode.increaseUsage();
				}
				// All three items are generated before any join, because appendJoint needs their
				// registered from indexes.
				generateNode(linkNode);
				generateNode(roleANode);
				generateNode(roleBNode);
				QuerySpec query = scope.getQuerySpec();
				appendOptionalAnd(query);
				if (b)
					appendJoint(roleBNode, referenceNameAlias, roleANode, rightOuterJoint, leftOuterJoint);
				else
					appendJoint(roleANode, referenceNameAlias, roleBNode, leftOuterJoint, rightOuterJoint);
			} else {
				// A regular link table joins to each present role through roleAObjectRef.key.id or
				// roleBObjectRef.key.id, so the link gets one usage per role.
				if (roleANode != null) {
					linkNode.increaseUsage("roleAObjectRef.key.id");
					roleANode.increaseUsage();
				}
				if (roleBNode != null) {
					linkNode.increaseUsage("roleBObjectRef.key.id");
					roleBNode.increaseUsage();
				}
				generateNode(linkNode);
				generateNode(roleANode);
				generateNode(roleBNode);
				// Each join is ANDed onto the existing conditions. For role A the outer-join flags
				// are passed in right/left order, and for role B in left/right order.
				if (roleANode != null) {
					QuerySpec query = scope.getQuerySpec();
					appendOptionalAnd(query);
					appendJoint(linkNode, "roleAObjectRef", roleANode, rightOuterJoint, leftOuterJoint);
				}
				if (roleBNode != null) {
					QuerySpec query = scope.getQuerySpec();
					appendOptionalAnd(query);
					appendJoint(linkNode, "roleBObjectRef", roleBNode, leftOuterJoint, rightOuterJoint);
				}
			}

		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}

	}

	/**
	 * Maps the parser's join types to the outer-join codes used by SearchCondition.setOuterJoin: 0
	 * inner, 1 left outer, 2 right outer.
	 */
	private static final Map<QueryNodes.JoinType, Integer> joinTypeMap = new HashMap<QueryNodes.JoinType, Integer>() {
		{
			put(QueryNodes.JoinType.INNER_JOIN, 0);
			put(QueryNodes.JoinType.LEFT_OUTER_JOIN, 1);
			put(QueryNodes.JoinType.RIGHT_OUTER_JOIN, 2);
		}
	};

	/* wt.epm.query.parser.ast.JoinFromItemNode */
	public void generate(JoinFromItemNode node) throws QueryException {
		// An explicit JOIN item becomes a parenthesized equality condition in WHERE, ANDed onto
		// existing conditions and tied to the tables its two sides reference.
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		scope.setMode(POMScope.Mode.WHERE);

		QuerySpec query = scope.getQuerySpec();
		query.setAdvancedQueryEnabled(true);

		appendOptionalAnd(query);
		query.appendOpenParen();

			scope.clearConditionIndexes();

		try {
			SearchCondition searchCondition = new SearchCondition(generateScalarExpression(node.getLeft()), "=", generateScalarExpression(node.getRight()));
			// The join type only marks the condition as outer. The tables themselves are already
			// in the FROM clause.
			searchCondition.setOuterJoin(joinTypeMap.get(node.getJoinType()));

			query.appendWhere(searchCondition, scope.getConditionTableExpressions(), scope.getConditionAliases());

		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
		scope.clearConditionIndexes();
		query.appendCloseParen();
	}

	/* wt.epm.query.parser.ast.GroupByNode */
	public void generate(GroupByNode node) throws QueryException {
		// In GROUPBY mode alias-based expressions append themselves to the GROUP BY clause, so no
		// result is collected here.
		scopeSupport.getCurrentQuerySpecScope().setMode(POMScope.Mode.GROUPBY);
		generateCollection(node.getItems());
	}

	/* wt.epm.query.parser.ast.HavingNode */
	public void generate(HavingNode node) throws QueryException {
		try {
			// The HAVING condition is appended with the from indexes its columns referenced. Those
			// indexes are collected between the two clears.
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			scope.setMode(POMScope.Mode.HAVING);
			scope.clearConditionIndexes();
			WhereExpression where = generateConditionExpression(node.getCondition());
			scope.getQuerySpec().appendHaving(where, scope.getConditionIndexes());
			scope.clearConditionIndexes();
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.OrderByNode */
	public void generate(OrderByNode node) throws QueryException {
		try {
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			scope.setMode(POMScope.Mode.ORDERBY);

			QuerySpec query = scope.getQuerySpec();
			// Indexes are cleared before each item, so every ORDER BY entry is appended with only
			// the tables that its own expression uses.
			for (OrderByItemNode item : node.getItems()) {
				scope.clearConditionIndexes();
				OrderBy orderBy = (OrderBy) generateNode(item);
				query.appendOrderBy(orderBy, scope.getConditionIndexes());
			}
			scope.clearConditionIndexes();
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/*
	 * wt.query.OrderBy generate( wt.epm.query.parser.ast.OrderByItemNode )
	 */
	public void generate(OrderByItemNode node) throws QueryException {
		try {
			// The OrderBy flag is the inverse of isAsc, so an ascending item is generated with
			// false.
			result = new OrderBy(generateScalarExpression(node.getExpression()), !node.isAsc());
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	// Config spec
	// ===============================================================================

	/* wt.epm.query.parser.ast.ConfigSpecNode */
	public void generate(ConfigSpecNode node) throws QueryException {
		// A config spec node produces only the evaluator. Its lines are handled inside
		// ConfigSpecEvaluator.
		result = new ConfigSpecEvaluator(this, null, node);
	}

	/* wt.epm.query.parser.ast.ObjectConfigSpecLineNode */
	public void generate(ObjectConfigSpecLineNode node) throws QueryException {
		ParameterNode parameterNode = node.getParameter();
		Object value = parameterNode.getValue(context, null);
		// A config spec parameter must hold a ConfigSpec; anything else throws through
		// invalidParameterType. A null value is reported as type "null".
		if (value instanceof ConfigSpec) {
			result = value;
		} else {
			Query.invalidParameterType(parameterNode.getName(), value == null ? "null" : value.getClass().getName(), ConfigSpec.class.getName());
		}
	}

	/* wt.epm.query.parser.ast.StringConfigSpecLineNode */
	public void generate(StringConfigSpecLineNode node) throws QueryException {
		// Handler lookup ignores case, and an unknown name throws through invalidConfigSpecName
		// before any parameter is read.
		String name = node.getName();
		WTConfigurationRuleHandler handler = getConfigSpecHandler(name);
		if (handler == null)
			invalidConfigSpecName(name);
		List<AtomNode> rawParams = node.getParams();
		int n = rawParams == null ? 0 : rawParams.size();
		List<Object> params = new ArrayList<Object>(n);
		if (rawParams != null) {
			for (AtomNode param : rawParams) {
				// Parameters are read without a value converter, so persistables reach the handler
				// as they are rather than as ids.
				params.add(param.getValue(context, null));
			}
		}
		result = new ConfigurationRuleEvaluator(handler, params);
	}

	// Conditions
	// ===============================================================================

	void appendWhere(ConditionNode conditionNode) throws QueryException {

		// Appends one top-level WHERE condition: it is ANDed after any existing conditions,
		// wrapped in parentheses, and bound to the table expressions and aliases its columns
		// collected.
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		scope.setMode(POMScope.Mode.WHERE);

		QuerySpec query = scope.getQuerySpec();
		query.setAdvancedQueryEnabled(true);

		// The opening paren is appended before the condition is generated, and the closing paren
		// only after it has been appended. Removing either would unbalance the WHERE text.
		appendOptionalAnd(query);
		query.appendOpenParen();

		scope.clearConditionIndexes();
		WhereExpression propCondition = generateConditionExpression(conditionNode);
		try {
			query.appendWhere(propCondition, scope.getConditionTableExpressions(), scope.getConditionAliases());
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
		scope.clearConditionIndexes();
		query.appendCloseParen();
	}

	/* wt.epm.query.parser.ast.WhereNode */
	public void generate(WhereNode node) throws QueryException {
		appendWhere(node.getCondition());
	}

	/* wt.epm.query.parser.ast.BinaryConditionNode */

	private static final Map<QueryNodes.LogicalOperation, LogicalOperator> logicalOperationMap = new HashMap<QueryNodes.LogicalOperation, LogicalOperator>() {
		{
			put(QueryNodes.LogicalOperation.OR, LogicalOperator.OR);
			put(QueryNodes.LogicalOperation.AND, LogicalOperator.AND);
		}
	};

	public void generate(BinaryConditionNode node) throws QueryException {
		// The left and right sub-conditions are generated and appended in order under the mapped
		// AND or OR operator.
		LogicalOperator logicalOperator = logicalOperationMap.get(node.getOperation());
		CompositeWhereExpression where = new CompositeWhereExpression(logicalOperator);
		where.append(generateConditionExpression(node.getLeft()), null);
		where.append(generateConditionExpression(node.getRight()), null);
		result = where;
	}

	/* wt.epm.query.parser.ast.NotNode */
	public void generate(NotNode node) throws QueryException {
		result = new NegatedExpression(generateConditionExpression(node.getExpression()));
	}

	/* wt.epm.query.parser.ast.ExistsNode */
	public void generate(ExistsNode node) throws QueryException {
		// EXISTS wraps the generated sub-query spec directly.
		StatementSpec querySpec = generateStatementSpec(node.getSubQuery());
		result = new ExistsExpression(querySpec);
	}

	/* wt.epm.query.parser.ast.IsNullNode */
	public void generate(IsNullNode node) throws QueryException {
		try {
			// IS NULL and IS NOT NULL have no right-hand operand, so null is passed.
			result = new SearchCondition(generateScalarExpression(node.getAttribute()), node.isNot() ? "IS NOT NULL" : "IS NULL", null);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.LikeNode */
	public void generate(LikeNode node) throws QueryException {
		try {
			// The LIKE template must generate a ConstantExpression. Escaping is enabled on it
			// before the condition is built.
			ConstantExpression constantExpression = generateConstantExpression(node.getTemplate());
			constantExpression.setUseEscape(true);
			result = new SearchCondition(generateScalarExpression(node.getExpression()), node.isNot() ? "NOT LIKE" : "LIKE", constantExpression);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.BetweenNode */
	public void generate(BetweenNode node) throws QueryException {
		try {
			ConstantExpression f = generateConstantExpression(node.getFrom());
			ConstantExpression t = generateConstantExpression(node.getTo());

			// Both bounds must be constants. The range uses the Java type name of the lower bound,
			// so a timestamp lower bound types the whole range as a timestamp.
			AttributeRange range = new AttributeRange();
			range.initialize(f.getValue(), t.getValue(), f.getJavaType().getName());
			result = new SearchCondition(generateScalarExpression(node.getExpression()), node.isNot() ? "NOT BETWEEN" : "BETWEEN", new RangeExpression(
					range));

		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.InScalarExpListNode */

	private List<Object> getAtomListValues(List<? extends ScalarExpNode> c) throws QueryException {
		// Every element is expected to be an AtomNode. Values that are collections are flattened
		// one level. For example, atoms 1 and a parameter holding {2, 3} give [1, 2, 3].
		List<Object> atomListValues = new ArrayList<Object>(c.size());
		for (ScalarExpNode node : c) {
			Object aValue = atomValue.getAtomValue((AtomNode) node);
			if (aValue instanceof Collection) {
				atomListValues.addAll((Collection) aValue);
			} else {
				atomListValues.add(aValue);
			}
		}
		return atomListValues;
	}

	public void generate(InScalarExpListNode node) throws QueryException {
		try {
			ScalarExpListNode scalarExpListNode = node.getScalarExpListNode();
			// A list made only of atoms becomes one bound array of values. Bind optimization
			// follows Query's IN-clause property.
			if (scalarExpListNode.isAtomList()) {
				Collection<? extends Object> atomListValues = getAtomListValues(scalarExpListNode.getExpressions());
				ArrayExpression array = new ArrayExpression(atomListValues.toArray());
				array.setBindOptimizationEnabled(Query.getUseInClauseBindOptimizationProperty());
				generateInNode(node, array);
			} else {
				// A list with any non-atom expression becomes a column list of generated scalar
				// expressions.
				ColumnListExpression scalarList = new ColumnListExpression();
				for (ScalarExpNode exp : scalarExpListNode.getExpressions()) {
					scalarList.addColumn(generateScalarExpression(exp));
				}
				generateInNode(node, scalarList);
			}

		} catch (QueryException e) {
			throw e;
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.InAtomListNode */
	public void generate(InAtomListNode node) throws QueryException {
		// The atom list generates an array table expression, which serves as the IN operand.
		generateInNode(node, generateRelationalExpression(node.getAtomListNode()));
	}

	/* wt.epm.query.parser.ast.InSubQueryNode */
	public void generate(InSubQueryNode node) throws QueryException {
		// The sub-query is wrapped as a sub-select reporting its table classes.
		generateInNode(node, buildSubSelectExpression(generateStatementSpec(node.getSubQuery())));
	}

	private void generateInNode(InNode node, RelationalExpression relExp) throws QueryException {
		try {
			ScalarExpNode scalarExp = node.getExpression();
			// The right operand is already built when the left expression is generated, so
			// overwriting result here loses nothing.
			RelationalExpression leftExp = generateRelationalExpression(scalarExp);
			result = new SearchCondition(leftExp, node.isNot() ? "NOT IN" : "IN", relExp);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Maps parser comparison operations to SQL operator text. An unmapped operation yields a null
	 * operator.
	 */
	private static final Map<QueryNodes.ComparisonOperation, String> comparisonOperationMap = new HashMap<QueryNodes.ComparisonOperation, String>() {
		{
			put(QueryNodes.ComparisonOperation.EQ, "=");
			put(QueryNodes.ComparisonOperation.NE, "<>");
			put(QueryNodes.ComparisonOperation.GT, ">");
			put(QueryNodes.ComparisonOperation.GE, ">=");
			put(QueryNodes.ComparisonOperation.LT, "<");
			put(QueryNodes.ComparisonOperation.LE, "<=");
		}
	};

	/* wt.epm.query.parser.ast.RelationalExpNode */
	public void generate(RelationalExpNode node) throws QueryException {
		try {
			// Both sides are scalar expressions, left generated before right.
			String op = comparisonOperationMap.get(node.getOperation());
			result = new SearchCondition(generateScalarExpression(node.getLeft()), op, generateScalarExpression(node.getRight()));
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	// Expressions (scalar)
	// ===============================================================================

	/* wt.epm.query.parser.ast.UminusNode */
	public void generate(UminusNode node) throws QueryException {
		try {
			// Unary minus is generated as MULTIPLY(-1, expression). For example, -x becomes -1 *
			// x.
			result = SQLFunction.newSQLFunction("MULTIPLY", ConstantExpression.newExpression(new Integer(-1)), generateScalarExpression(node.getExpression()));
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Maps arithmetic operations to the SQLFunction names used to build binary expressions.
	 */
	private static final Map<ArithmeticOperation, String> arithmeticOperationMap = new HashMap<ArithmeticOperation, String>() {
		{
			put(ArithmeticOperation.ADD, "ADD");
			put(ArithmeticOperation.SUB, "SUBTRACT");
			put(ArithmeticOperation.MUL, "MULTIPLY");
			put(ArithmeticOperation.DIV, "DIVIDE");
		}
	};

	/* wt.epm.query.parser.ast.BinaryScalarExpNode */
	public void generate(BinaryScalarExpNode node) throws QueryException {
		try {
			result = SQLFunction.newSQLFunction(arithmeticOperationMap.get(node.getOperation()), generateScalarExpression(node.getLeft()),
					generateScalarExpression(node.getRight()));
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.ScalarSubQueryNode */
	public void generate(ScalarSubQueryNode node) throws QueryException {
		// The enclosing spec is switched to advanced mode before the sub-query is generated, and
		// the sub-query is wrapped as a scalar column.
		scopeSupport.getCurrentQuerySpecScope().getQuerySpec().setAdvancedQueryEnabled(true);
		QueryContainer queryContainer = node.getQueryContainer();
		StatementSpec querySpec = generateStatementSpec(queryContainer);
		result = new ScalarSubQueryExpression(querySpec);
	}

	/* wt.epm.query.parser.ast.ScalarExpListNode */
	public void generate(ScalarExpListNode node) throws QueryException {
		// Each expression of the list is generated in order into one column list.
		List<ScalarExpNode> exps = node.getExpressions();
		ColumnListExpression scalarList = new ColumnListExpression();
		for (ScalarExpNode exp : exps) {
			scalarList.addColumn(generateScalarExpression(exp));
		}
		result = scalarList;
	}

	/* wt.epm.query.parser.ast.FunctionNode */

	private void checkNameAndParams(FunctionNode node) throws QueryException {
		// Only names the datastore supports are accepted, and the * parameter is accepted only for
		// COUNT. For example, SUM(*) fails with invalidFunctionParameter.
		String name = node.getName();
		if (!DatastoreFunction.isSupportedFunction(name)) {
			invalidFunctionName(name);
		}
		if (!"COUNT".equals(name) && (node.getParams() instanceof FunctionParamStarNode)) {
			invalidFunctionParameter(name);
		}
	}

	public void generate(FunctionNode node) throws QueryException {
		checkNameAndParams(node);
		try {
			scopeSupport.getCurrentQuerySpecScope().getQuerySpec().setAdvancedQueryEnabled(true);
			// The params node leaves a ColumnExpression[] in result. An absent or empty parameter
			// list selects the no-argument form of the function.
			ColumnExpression[] params = (ColumnExpression[]) generateNode(node.getParams());
			String name = node.getName();
			result = (params == null) || (params.length == 0) ? SQLFunction.newSQLFunction(name) : SQLFunction.newSQLFunction(name, params);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.FunctionParamExpNode */
	public void generate(FunctionParamExpNode node) throws QueryException {
		List<ScalarExpNode> exps = node.getExpressions();
		// A missing expression list gives an empty array, which FunctionNode turns into a
		// no-argument call.
		if (exps == null)
			result = new ColumnExpression[0];
		else {
			ColumnExpression[] columnExps = new ColumnExpression[exps.size()];
			int i = 0;
			for (ScalarExpNode exp : exps) {
				columnExps[i++] = generateScalarExpression(exp);
			}
			result = columnExps;
		}
	}

	/* wt.epm.query.parser.ast.FunctionParamStarNode */
	public void generate(FunctionParamStarNode node) throws QueryException {
		// * is passed as the column wildcard keyword.
		result = new ColumnExpression[] { newKeywordExpression(KeywordExpression.Keyword.COLUMN_WILDCARD) };
	}

	/* wt.epm.query.parser.ast.AggregateFunctionParamNode */
	public void generate(AggregateFunctionParamNode node) throws QueryException {
		// Aggregate parameters are prefixed with a DISTINCT or ALL keyword. For example,
		// COUNT(DISTINCT x) gets the params [DISTINCT, x].
		ColumnExpression expDistinct = node.isDistinct() ? newKeywordExpression(KeywordExpression.Keyword.DISTINCT) : newKeywordExpression(KeywordExpression.Keyword.ALL);
		result = new ColumnExpression[] { expDistinct, generateScalarExpression(node.getExpression()) };
	}

	/**
	 * Wraps keyword creation so a WTException surfaces as a QueryException.
	 */
	private KeywordExpression newKeywordExpression(KeywordExpression.Keyword keyword) throws QueryException {
		try {
			return keyword.newKeywordExpression();
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.query.AnalyticFunction generate( AnalyticFunctionNode node ) */
	public void generate(AnalyticFunctionNode node) throws QueryException {
		checkNameAndParams(node);
		try {
			scopeSupport.getCurrentQuerySpecScope().getQuerySpec().setAdvancedQueryEnabled(true);
			ColumnExpression[] params = (ColumnExpression[]) generateNode(node.getParams());
			// An absent PARTITION BY gives null, because generateNode(null) returns null. ORDER BY
			// items are generated one by one into an array of the same size.
			ColumnExpression[] partition = (ColumnExpression[]) generateNode(node.getPartitionBy());
			OrderBy[] orderBy = null;
			if (node.getOrderBy() != null) {
				orderBy = new OrderBy[node.getOrderBy().getItems().size()];
				int index = 0;
				for (OrderByItemNode itemNode : node.getOrderBy().getItems()) {
					orderBy[index++] = (OrderBy) generateNode(itemNode);
				}
			}
			result = AnalyticFunction.newAnalyticFunction(node.getName(), params, partition, orderBy);

		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.query.ColumnExpression[] generate( PartitionByNode node ) */
	public void generate(PartitionByNode node) throws QueryException {
		// Each partition expression is generated in order into an array.
		List<ScalarExpNode> exps = node.getExpressions();
		ColumnExpression[] columnExps = new ColumnExpression[exps.size()];
		int i = 0;
		for (ScalarExpNode exp : exps) {
			columnExps[i++] = generateScalarExpression(exp);
		}
		result = columnExps;
	}

	// Expressions (aliases, attribute names)
	// ==================================================

	private String checkReference(AliasBasedNode node, String attrName) throws QueryException {
		// Maps the node's attribute name onto the persistent name of the class behind its from
		// item. Names on other kinds of from item are returned unchanged.
		AliasedFromItemNode fromItemNode = node.getAliasedFromItemNode(scopeSupport.getCurrentQuerySpecScope().isLocalMode());
		if (fromItemNode instanceof ClassFromItemNode) {
			Class<?> javaClass = ((ClassFromItemNode) fromItemNode).getJavaClass(context);
			try {
				ClassInfo classInfo = WTIntrospector.getClassInfo(javaClass);
				PropertyDescriptor propertyDescriptor = null;
				String theRealAttributeName = attrName;
				try {
					propertyDescriptor = classInfo.getPropertyDescriptor(theRealAttributeName);
				} catch (Exception e) {
				}

				// Fall back to the "<name>Reference" property for missing or non-persistent persistable attributes
				if (propertyDescriptor == null || (((Boolean) propertyDescriptor.getValue("Persistent")).booleanValue() == false && Persistable.class.isAssignableFrom(propertyDescriptor.getPropertyType()))) {
					try {
						final PropertyDescriptor maybeCollection = classInfo.getPropertyDescriptor(theRealAttributeName + "Reference");

						if (maybeCollection != null) {
							theRealAttributeName = theRealAttributeName + "Reference";
							propertyDescriptor = maybeCollection;
						}
					} catch (Exception e) {
					}
				}

				// Reference-typed attributes are compared by the id inside their key. For example,
				// a property masterReference whose type is a WTReference becomes
				// masterReference.key.id.
				if (propertyDescriptor != null) {
					if (WTReference.class.isAssignableFrom(propertyDescriptor.getPropertyType()))
						attrName = theRealAttributeName + ".key.id";
				}
			} catch (WTIntrospectionException e) {
				// An introspection failure is reported as a query error.
				throw new QueryException(e);
			}
		}
		return attrName;
	}

	private String getAttributeName(AliasBasedNode node) throws QueryException {
		// An empty name means the object itself, so the object id attribute is used.
		String attrName = checkReference(node, node.getRealAttributeName(context));
		if (attrName == null || attrName.length() == 0) {
			attrName = ATTR_ID;
		}
		// Colons in attribute paths are replaced by '>' before the name reaches the query layer.
		// For example, a:b becomes a>b.
		return attrName.replace(':', '>');
	}

	public void generateAliasBased(AliasBasedNode node) throws QueryException {
		try {
			// Shared by alias and attribute nodes. The column is resolved through ScopeSupport,
			// and an unresolvable column throws through invalidClassAttribute.
			QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
			String attrName = getAttributeName(node);
			AliasedFromItemNode fromItemNode = node.getAliasedFromItemNode(false);
			ColumnExpression expression = scopeSupport.createColumnExpression(fromItemNode, attrName);
			if (expression == null)
				invalidClassAttribute(node);

			// In GROUPBY mode the column goes straight into GROUP BY with its own from index, and
			// result is left null.
			if (scope.getMode() == POMScope.Mode.GROUPBY) {
				scope.getQuerySpec().appendGroupBy(expression, new int[] { scope.getFromItemIndex(fromItemNode) }, false);
			} else {
				// Only columns bound to a table record their from item. Enclosing conditions then
				// use that index when appending.
				if (expression.getFromCount() > 0) {
					scope.addToConditionIndexes(fromItemNode);
				}
				result = expression;
			}
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/* wt.epm.query.parser.ast.AliasNode */
	public void generate(AliasNode node) throws QueryException {
		generateAliasBased(node);
	}

	/* wt.epm.query.parser.ast.AttributeNode */
	public void generate(AttributeNode node) throws QueryException {
		generateAliasBased(node);
	}

	// Atoms (values and parameters)
	// ===============================================================================

	/* wt.epm.query.parser.ast.AtomListNode */

	private static final String VARCHAR2_TABLE_TYPE;
	/**
	 * Database type names of the table-of-varchar2, table-of-number and table-of-date classes,
	 * read from class introspection in a static block below. Atom lists without a declared type
	 * use them.
	 */
	private static final String NUMBER_TABLE_TYPE;
	private static final String DATE_TABLE_TYPE;

	/**
	 * Array table whose database type can be forced by a type name instead of a mapped class.
	 * Generic value lists built from atoms use it.
	 */
	private static class ArrayTableExpression0 extends ArrayTableExpression {

		private String oracleType = null;

		public String getOracleType() {
			return oracleType;
		}

		public void setOracleType(String oracleTypeName) {
			this.oracleType = oracleTypeName;
		}

		/**
		 * With a forced type, values are bound as an array parameter of that type. Otherwise the
		 * inherited binding is used.
		 */
		@Override
		public Object getBindParameter() throws WTException {
			if (oracleType == null) {
				return super.getBindParameter();
			}
			try {
				return StatementParameterFactory.getInstance().newArrayStatementParameter(oracleType, getValues());
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}

		/** @see wt.query.ArrayExpression */
		public String getExpression(AttributeMapInfo aSchema, AccessControllerProcessor acProcessor, String alias, int aliasDepth, boolean forceRuntimeCheck, boolean remapForBind, boolean d) throws WTException {
			// Both getExpression overloads ignore the extra arguments and build the text from the
			// alias (or no alias) alone.
			return getExpression(alias);
		}

		/** @see wt.query.ArrayExpression */
		public String getExpression(boolean arg0, java.util.Vector arg1, java.util.Vector arg2, boolean arg3) throws wt.query.QueryException {
			// A wt.query.QueryException passes through unchanged. Other WTExceptions are wrapped
			// to fit this overload's signature.
			try {
				return getExpression(null);
			} catch (wt.query.QueryException e) {
				throw e;
			} catch (WTException e) {
				throw new wt.query.QueryException(e);
			}
		}

		/**
		 * A shared DML generator obtained from the default data service, used to render the array
		 * table text.
		 */
		private static final DMLGenerator DMLGENERATOR = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);

		private String getExpression(String alias) throws WTException {
			// The forced type name takes priority. Without one, the mapped class's ObjectName is
			// used.
			String typeName = oracleType;
			if ((typeName == null) && (getType() != null)) {
				ClassInfo classInfo = WTIntrospector.getClassInfo(getType());
				typeName = classInfo.getValue("ObjectName").toString();
			}
			return DMLGENERATOR.buildArrayTableExpression(alias, typeName, resolveSelectList(), getValues());
		}

		private String selectList = null;

		/**
		 * The select list is resolved once and cached. An explicitly set list wins, and otherwise
		 * it is built from the mapped class's columns.
		 */
		public String resolveSelectList() throws WTException {
			if (selectList == null) {
				selectList = getSelectList();
			}
			if (selectList == null) {
				selectList = buildSelectList();
			}
			return selectList;
		}

		/**
		 * Joins the valid column names of the mapped class with commas. For example, columns X and
		 * Y give X,Y.
		 */
		private String buildSelectList() throws WTException {
			ClassInfo classInfo = WTIntrospector.getClassInfo(getType());
			StringBuffer buffer = new StringBuffer();
			for (Iterator iterator = Arrays.asList(DatabaseInfoUtilities.getValidColumnDescriptors(classInfo)).iterator(); iterator.hasNext();) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				ColumnDescriptor columnDescriptor = (ColumnDescriptor) iterator.next();
				buffer.append(columnDescriptor.getColumnName());
			}
			return buffer.toString();
		}
	}

	public void generate(AtomListNode node) throws QueryException {
		try {
			// A declared type maps the array to that class's columns. Without one, the first value
			// picks a built-in table type. An empty untyped list gets neither.
			List<? extends Object> atomListValues = getAtomListValues(node.getAtoms());
			ArrayTableExpression0 array = new ArrayTableExpression0();
			array.setValues(atomListValues.toArray());
			// Only the first value is inspected: Timestamp gives the date table, String the
			// varchar2 table, and anything else the number table. The values are expected to share
			// one type.
			if (node.getTypeJavaClass(context) != null) {
				array.setType(node.getTypeJavaClass(context));
			} else if (atomListValues.size() > 0) {
				Object first = atomListValues.iterator().next();
				if (first instanceof Timestamp) {
					array.setOracleType(DATE_TABLE_TYPE);
				} else if (first instanceof String) {
					array.setOracleType(VARCHAR2_TABLE_TYPE);
				} else {
					array.setOracleType(NUMBER_TABLE_TYPE);
				}
				// Built-in table types expose their single column as column_value.
				array.setSelectList("column_value");
			}
			result = array;
		} catch (WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Signals a failed identifier conversion. It has no message, and getParamValue is the only
	 * place that turns it into a named parameter error.
	 */
	@SuppressWarnings("serial")
	private class ValueConversionException extends QueryException {

		ValueConversionException() {
			super("");
		}
	}

	/**
	 * Converter used when atom values are read, so persistable parameters reach SQL as long ids.
	 */
	private class AtomValue implements ValueConverter {

		/** @see wt.epm.query.parser.ast.ValueConverter */
		public Object convert(Object value) throws QueryException {
			if (value != null) {
				// Arrays and collections are converted element by element. An element without an
				// identifier turns the whole value into a conversion failure.
				if (value.getClass().isArray()) {
					Collection<? extends Object> c = convertArrayToCollection(value);
					try {
						value = convertToLongIdIfPersistable(c);
					} catch (QueryException e) {
						throw new ValueConversionException();
					}
				} else if (value instanceof Collection) {
					try {
						value = convertToLongIdIfPersistable((Collection<?>) value);
					} catch (QueryException e) {
						throw new ValueConversionException();
					}
				} else {
					// A single value becomes its id. A null outcome, such as a reference or
					// persistable without an identifier, is treated as a failure.
					value = convertToLongIdIfPersistable(value);
					if (value == null)
						throw new ValueConversionException();
				}
			}
			return value;
		}

		/**
		 * A conversion failure is reported with the parameter's name through
		 * objectIdentifierIsNull. A null node yields null.
		 */
		public Object getParamValue(ParameterNode node) throws QueryException {
			Object value = null;
			if (node != null) {
				try {
					value = getAtomValue(node);
				} catch (ValueConversionException e) {
					objectIdentifierIsNull(node.getName());
				}
			}
			return value;
		}

		/**
		 * Reads the node's value through this converter. A null node yields null.
		 */
		public Object getAtomValue(AtomNode node) throws QueryException {
			Object value = null;
			if (node != null) {
				value = node.getValue(context, this);
			}
			return value;
		}
	}

	/**
	 * One converter instance serves every atom read by this processor.
	 */
	private AtomValue atomValue = new AtomValue();

	/* wt.epm.query.parser.ast.ParameterNode */
	public void generate(ParameterNode node) throws QueryException {
		// A parameter becomes a constant holding its converted value, for example a persistable
		// becomes its Long id.
		result = ConstantExpression.newExpression(atomValue.getParamValue(node));
	}

	private void generateLiteral(LiteralNode node) throws QueryException {
		// Literals are used as constants without any conversion.
		result = ConstantExpression.newExpression(node.getValue());
	}

	/* wt.epm.query.parser.ast.LiteralBooleanNode */
	public void generate(LiteralBooleanNode node) throws QueryException {
		generateLiteral(node);
	}

	/* wt.epm.query.parser.ast.LiteralStringNode */
	public void generate(LiteralStringNode node) throws QueryException {
		generateLiteral(node);
	}

	/* wt.epm.query.parser.ast.LiteralDateNode */
	public void generate(LiteralDateNode node) throws QueryException {
		generateLiteral(node);
	}

	/* wt.epm.query.parser.ast.LiteralNumberNode */
	public void generate(LiteralNumberNode node) throws QueryException {
		generateLiteral(node);
	}

	// Other staff
	// ===============================================================================

	public StatementSpec prepareStatementSpec() throws QueryException {
		// Generates without the tracing proxy and returns a spec only when the top evaluator is a
		// plain StatementSpecEvaluator. Otherwise it returns null.
		Evaluator evaluator = generateEvaluator(context.getRootNode());
		return evaluator instanceof StatementSpecEvaluator ? ((StatementSpecEvaluator) evaluator).getStatementSpec() : null;
	}

	// Unsorted other staff
	// ===============================================================================

	public static final String ATTR_MASTER_ID = "masterReference.key.id";
	/**
	 * Attribute paths of the object id and the master reference id, used for selecting, joining
	 * and filtering.
	 */
	public static final String ATTR_ID = "thePersistInfo.theObjectIdentifier.id";
	private static final String TRIPLE_REQUIRES_LOCAL_SCOPE = "Triple requires local scope: alias=";

	static {
		// Resolves the three built-in table type names once at class load. A failure makes the
		// class unusable.
		try {
			VARCHAR2_TABLE_TYPE = (String) WTIntrospector.getClassInfo(TableOfVarchar2.class).getValue("ObjectName");
			NUMBER_TABLE_TYPE = (String) WTIntrospector.getClassInfo(TableOfNumber.class).getValue("ObjectName");
			DATE_TABLE_TYPE = (String) WTIntrospector.getClassInfo(TableOfDate.class).getValue("ObjectName");
		} catch (WTException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Default Datastore
	 */
	private static final Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

	/**
	 * Config spec handlers
	 */
	private static Map<String, WTConfigurationRuleHandler> configSpecHandlers = new HashMap<String, WTConfigurationRuleHandler>();

	static {
		// Registers the built-in config spec names. Registration stops at the first duplicate,
		// whose stack trace is printed, and the class still loads. The map must be declared above
		// this block so it is initialized first.
		try {
			registerConfigSpecHandler("latest", new LatestConfigSpecHandler());
			registerConfigSpecHandler("baseline", new BaselineConfigSpecHandler());
			registerConfigSpecHandler("workspace", new WorkspaceConfigSpecHandler());
			registerConfigSpecHandler("configSpec", new GeneralConfigSpecHandler());
			registerConfigSpecHandler("collectUnresolvedMasters", new CollectUnresolvedMastersConfigRuleHandler());
			registerConfigSpecHandler("matchUsingAsStored", new MatchUsingAsStoredHandler());
			registerConfigSpecHandler("latestFound", new LatestFoundHandler());
			registerConfigSpecHandler("notButCouldBeCompatible", new NotButCouldBeCompatibleHandler());
		} catch (QueryException qex) {
			qex.printStackTrace();
		}
	}

	/**
	 * Names are stored upper-cased, so lookups ignore case. Registering latest after LATEST fails
	 * as a duplicate.
	 */
	public static void registerConfigSpecHandler(String name, WTConfigurationRuleHandler handler) throws QueryException {
		name = name.toUpperCase();
		if (configSpecHandlers.containsKey(name)) {
			throw new QueryException("Config spec handler with name \"" + name + "\" is already registred.");
		}

		configSpecHandlers.put(name, handler);
	}

	/**
	 * Upper-cases the name to match the registration, so an unknown name returns null.
	 */
	static WTConfigurationRuleHandler getConfigSpecHandler(String name) {
		return configSpecHandlers.get(name.toUpperCase());
	}

	/**
	 * Always throws.
	 */
	static void invalidConfigSpecName(String name) throws QueryException {
		throw new QueryException("Invalid config spec name: name=\"" + name + "\"");
	}

	/**
	 * Executes statement specification.
	 */

	public List<? extends Object> execute(StatementSpec querySpec) throws QueryException {
		// Collects every result row into a list, in the order the processor receives them.
		final List<Object> results = new ArrayList<Object>();
		execute(querySpec, new POMResultProcessor() {
			public void addResult(Object result) throws WTException {
				results.add(result);
			}
		});
		return results;
	}

	/**
	 * Executes statement specification.
	 */

	public void execute(StatementSpec querySpec, ResultProcessor resultProcessor) throws QueryException {
		// Logs the SQL when logging is on, then runs the spec with access control (find) or
		// without it (query) as the context requires.
		try {
			if (context.isLogEnabled()) {
				context.logSql("execute: " + getSqlForLoggin(querySpec));
			}
			if (context.isUseAuthorization()) {

				// The mark-for-delete bypass is set only if it was not already set, and it is
				// cleared only by the call that set it. A bypass established by an enclosing
				// caller therefore survives this query.
				boolean isAlreadyBypassMarkforDeleteController = MarkForDeleteAccessController.isBypassMarkforDeleteController();
				try {
					if (context.isBypassMarkForDelete() && !isAlreadyBypassMarkforDeleteController) {
						MarkForDeleteAccessController.setBypassMarkforDeleteController();
					}
					PersistenceHelper.manager.find(querySpec, resultProcessor);
				} finally {
					if (context.isBypassMarkForDelete() && !isAlreadyBypassMarkforDeleteController) {
						MarkForDeleteAccessController.clearMarkforDeleteBypassController();
					}
				}
			} else {
				// Without authorization the server helper runs the query directly, so the
				// mark-for-delete bypass is not involved.
				PersistenceServerHelper.manager.query(querySpec, resultProcessor);

			}
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Class introspection helper.
	 */
	public static Class<?> getMasterClass(Class<?> clazz) throws WTException {
		// Returns the valid class on the master side of the class's master role.
		return WTIntrospector.getClassInfo(clazz).getOtherSideRole("master").getValidClass();
	}

	/**
	 * Appends join between two from items to specified query.
	 */
	protected void appendJoint(AliasedFromItemNode referredFromItemNode, String referrerAttrName, AliasedFromItemNode referredTableNode) throws WTException {
		// Defaults to an inner join (type 0).
		appendJoint(referredFromItemNode, referrerAttrName, referredTableNode, 0);
	}

	protected void appendJoint(AliasedFromItemNode referredFromItemNode, String referrerAttrName, AliasedFromItemNode referredTableNode, int joinType)
			throws WTException {
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		// Compares the referrer's attribute with the referred table's object id and binds the
		// condition to both tables and their aliases.
		SearchCondition searchCondition = new SearchCondition(new ClassAttribute(scopeSupport.getFromItemTableClass(referredFromItemNode), referrerAttrName), "=",
				new ClassAttribute(scopeSupport.getFromItemTableClass(referredTableNode), ATTR_ID));
		try {
			searchCondition.setOuterJoin(joinType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		scope.getQuerySpec().appendWhere(searchCondition, new TableExpression[] { scopeSupport.getTableExpression(referredFromItemNode), scopeSupport.getTableExpression(referredTableNode) }, new String[] { scopeSupport.getPOMAlias(referredFromItemNode), scopeSupport.getPOMAlias(referredTableNode) });
	}

	protected void appendJoint(AliasedFromItemNode aliasedFromItemNode1, String attributeName, AliasedFromItemNode aliasedFromItemNode2, boolean outerJoin1, boolean outerJoin2)
			throws WTException {
		QuerySpecPOMScope scope = scopeSupport.getCurrentQuerySpecScope();
		// Both items must be in the current local scope. The join is then added to the statement
		// builder as a reference join between their from indexes rather than as a WHERE condition.
		scopeSupport.checkLocalScope(aliasedFromItemNode1, TRIPLE_REQUIRES_LOCAL_SCOPE);
		scopeSupport.checkLocalScope(aliasedFromItemNode2, TRIPLE_REQUIRES_LOCAL_SCOPE);

		QuerySpec querySpec = scope.getQuerySpec();
		QuerySpecStatementBuilder querySpecStatementBuilder = (QuerySpecStatementBuilder) querySpec.getStatementBuilder();

		ReferenceJoinCondition join = new ReferenceJoinCondition();
		join.setSourceFromIndex(scope.getFromItemIndex(aliasedFromItemNode1));
		join.setReferencePropertyName(attributeName);
		join.setSourceOuterJoin(outerJoin1);
		join.setTargetFromIndex(scope.getFromItemIndex(aliasedFromItemNode2));
		join.setTargetOuterJoin(outerJoin2);
		querySpecStatementBuilder.appendCondition(join);
	}

	public static String getSql(StatementSpec querySpec) throws QueryException {
		return getSql(querySpec, false);
	}

	/**
	 * Never throws. Any failure is returned as message text, so logging cannot break execution.
	 */
	public static String getSqlForLoggin(StatementSpec querySpec) {
		try {
			return getSql(querySpec, true);
		} catch (Throwable e) {
			return "Error during getSqlForLoggin: " + e.getLocalizedMessage();
		}
	}

	/**
	 * Builds SQL only when asked to check the datastore and it is not SQL Server. It uses the
	 * method context's connection and a no-op access processor, and renders the statement array as
	 * list text. In every other case it returns null.
	 */
	private static String getSql(StatementSpec querySpec, boolean checkForSqlServer) throws QueryException {
		if (checkForSqlServer && !isSqlServer()) {
			StatementBuilder statementBuilder = querySpec.getStatementBuilder();
			ResultBuilder resultBuilder = querySpec.getResultBuilder();
			WTConnection connection = null;
			String[] sql = null;
			try {
				connection = (WTConnection) MethodContext.getContext().getConnection();
				resultBuilder.setAttributeMapInfo(((SQLDatabasePds) connection.getPds()).getAttributeMapInfo());
				resultBuilder.setAccessControllerProcessor(StandardACProcessor.STANDARD_NOOP_AC_PROCESSOR);
				sql = statementBuilder.buildSQL(resultBuilder, connection, false);
			} catch (Exception e) {
				throw new QueryException(e);
			}
			return sql == null ? null : "" + Arrays.asList(sql);
		}
		return null;
	}

	private static boolean isSqlServer() {
		if (DataServiceFactory.getDefault().getDatastore() instanceof SQLServer) {
			return true;
		}
		return false;
	}

	// Query specification helpers
	// =========================================================

	/**
	 * Clones or converts arbitrary statement specification to wt.query.QuerySpec.
	 */
	protected static wt.query.QuerySpec prepareMutableStatementSpec(StatementSpec statementSpec) throws WTException {
		// A QuerySpec is cloned so the caller can change it without touching the original. Other
		// specs are wrapped as a sub-select in a new QuerySpec, and null gives null.
		wt.query.QuerySpec query = null;
		if (statementSpec instanceof wt.query.QuerySpec) {
			query = (wt.query.QuerySpec) ((wt.query.QuerySpec) statementSpec).clone();
		} else if (statementSpec != null) {
			query = new wt.query.QuerySpec();
			query.appendFrom(new SubSelectExpression(statementSpec));
		}
		return query;
	}

	/**
	 * Builds wt.query.SubSelectExpression based on arbitrary StatementSpec.
	 */

	protected static SubSelectExpression buildSubSelectExpression(StatementSpec statementSpec) throws QueryException {
		// Wraps a spec as a sub-select that reports the table classes of its FROM clauses. For
		// example, a UNION ALL over classes A and B reports {A, B}, and the set removes
		// duplicates.
		Set<Class<?>> classes = new HashSet<Class<?>>();
		getStatementSpecTableExpressions(classes, statementSpec);
		final Class<?>[] validClasses = (Class<?>[]) classes.toArray(new Class[classes.size()]);
		return new SubSelectExpression(statementSpec) {
			public Class<?>[] getValidClasses() throws WTException {
				return validClasses;
			}
		};
	}

	/**
	 * Collects table classes of statement specification.
	 */

	private static void getStatementSpecTableExpressions(Collection<Class<?>> classes, StatementSpec statementSpec) throws QueryException {
		// Compound specs are walked recursively. Table expressions without a class are skipped,
		// and other spec kinds throw.
		if (statementSpec instanceof CompoundQuerySpec) {
			for (StatementSpec component : (Vector<StatementSpec>) ((CompoundQuerySpec) statementSpec).getComponents()) {
				getStatementSpecTableExpressions(classes, component);
			}
		} else if (statementSpec instanceof QuerySpec) {
			for (Iterator i = ((QuerySpec) statementSpec).getFromClause().getTableExpressions().iterator(); i.hasNext();) {
				Class<?> clazz = ((TableExpression) i.next()).getTableClass();
				if (clazz != null) {
					classes.add(clazz);
				}
			}
		} else {
			throw new QueryException("Unknown statment spec.");
		}
	}

	/**
	 * Appends filter by masters to statement specification.
	 */

	protected static void addMasterFilter(QuerySpec querySpec, int fromIndex, long[] masterIds) throws WTException {
		// ANDs a filter on the master reference id of the table at fromIndex against the given
		// ids.
		appendOptionalAnd(querySpec);
		querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(fromIndex), ATTR_MASTER_ID, masterIds), new int[] { fromIndex, -1 });

	}

	/**
	 * Appends filter by iterations to statement specification.
	 */

	protected static void addIterationFilter(QuerySpec querySpec, int fromIndex, long[] objectIds) throws WTException {
		// ANDs a filter on the object id of the table at fromIndex against the given ids.
		appendOptionalAnd(querySpec);
		querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(fromIndex), ATTR_ID, objectIds), new int[] { fromIndex, -1 });
	}

	/**
	 * Removes all attributes from select list of query statement spec.
	 */

	protected static void clearSelectList(QuerySpec query) throws WTException {
		// Deselects every from item and drops all item builders, so the caller can rebuild the
		// select list from nothing.
		int count = query.getFromClause().getCount();
		for (int i = 0; i < count; i++) {
			query.setSelect(i, false);
		}
		query.getResultBuilder().getItemBuilders().clear();
	}

	/**
	 * Appends 'AND' if query specification already has at least one condition.
	 */

	protected static void appendOptionalAnd(QuerySpec querySpec) {
		// The first condition is appended without AND, and every later one is joined with AND.
		if (querySpec.getConditionCount() > 0)
			querySpec.appendAnd();
	}

	// Common data processing
	// ===============================================================================

	/**
	 * Replaces all persistable objects in collection by its long_ids.
	 */

	protected static Collection<Object> convertToLongIdIfPersistable(Collection<?> objects) throws QueryException {
		// Order is kept, and any element without an identifier stops the conversion with an
		// exception.
		Collection<Object> longIds = new ArrayList<Object>(objects.size());
		for (Object object : objects) {
			object = convertToLongIdIfPersistable(object);
			if (object == null)
				throw new QueryException("Object identifier is null.");
			longIds.add(object);
		}

		return longIds;
	}

	/**
	 * Replacement of persistable object to longId.
	 */

	protected static Object convertToLongIdIfPersistable(Object object) throws QueryException {
		// Converts recursively to a Long: a reference through its key, a persistable through its
		// identifier, an identifier through its id, a version key through its branch id, and any
		// Number through longValue. For example, Integer 5 becomes 5L, so it matches the same key.
		// Other values are returned unchanged.
		if (object instanceof WTReference) {
			object = convertToLongIdIfPersistable(((WTReference) object).getKey());
		} else if (object instanceof Persistable) {
			object = convertToLongIdIfPersistable(PersistenceHelper.getObjectIdentifier((Persistable) object));
		} else if (object instanceof ObjectIdentifier) {
			ObjectIdentifier objectIdentifier = (ObjectIdentifier) object;
			object = new Long(objectIdentifier.getId());
		} else if (object instanceof VersionForeignKey) {
			VersionForeignKey foreignKey = (VersionForeignKey) object;
			object = new Long(foreignKey.getBranchId());
		} else if (object instanceof Number) {
			object = new Long(((Number) object).longValue());
		}
		return object;
	}

	/**
	 * Builds iteration based map for persistable objects collection.
	 */

	public static Map<Object, Object> indexByLongId(Collection<?> objects) throws QueryException {
		// Objects with the same id collapse to one entry, and the later object wins. An object
		// without an identifier throws.
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (Object object : objects) {
			Object key = convertToLongIdIfPersistable(object);
			if (key == null)
				throw new QueryException("Object identifier is null.");
			map.put(key, object);
		}

		return map;
	}

	/**
	 * Converts collection of numbers to long array.
	 */
	protected static long[] numbers2longs(Collection<? extends Number> numbers) {
		// A null collection gives an empty array.
		long[] longs = null;
		if (numbers == null) {
			longs = new long[0];
		} else {
			longs = new long[numbers.size()];
			int i = 0;
			for (Number number : numbers) {
				longs[i++] = number.longValue();
			}
		}
		return longs;
	}

	/**
	 * Converts number to long.
	 */
	protected static Long number2Long(java.lang.Number number) {
		// Keeps null, and boxes any other number's long value.
		return number == null ? null : new Long(number.longValue());
	}

	public Collection<? extends Object> convertArrayToCollection(Object array) throws QueryException {
		// Object-element arrays are wrapped as a list view. Primitive arrays are boxed element by
		// element, for example int[]{1, 2} becomes [1, 2].
		if (array.getClass().isArray()) {
			Class<?> clazz = array.getClass().getComponentType();
			if (Object.class.isAssignableFrom(clazz))
				return Arrays.asList((Object[]) array);

			int size = Array.getLength(array);
			Collection<Object> collection = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++)
				collection.add(Array.get(array, i));
			return collection;
		} else {
			// A non-array is reported through the context's internal error, and null is returned
			// if that call returns.
			context.internalError("Object is not array.");
		}
		return null;
	}

	// Error processing
	// ===============================================================================

	public static void invalidSelectItemIndex(int index) throws QueryException {
		// Delegates to the shared query error helper.
		AbstractQuery.invalidSelectItemIndex(index);
	}

	public static void invalidFunctionName(String funcName) throws QueryException {
		// Always throws. The error helpers below it also throw unconditionally.
		throw new QueryException("Invalid function name: " + funcName);
	}

	public static void invalidFunctionParameter(String funcName) throws QueryException {
		throw new QueryException("Invalid function parameter: function=" + funcName);
	}

	protected void objectIdentifierIsNull(String paramName) throws QueryException {
		throw new QueryException("Invalid parameter \"" + paramName + "\": object identifier of persistable object is null.");
	}

	public static void invalidClassAttribute(AliasBasedNode node) throws QueryException {
		throw new QueryException("Invalid class attribute: name=" + node.getFullName());
	}

	// Tracing of generation
	// ===============================================================================

	private Generator generator = this;

	/**
	 * Builds a Generator proxy that logs each generate call with the current scope mode, then
	 * invokes the same method on the target reflectively.
	 */
	Generator createGeneratorTracer(final Generator target, final ScopeSupport scope) {
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws QueryException {
				// Only methods named generate are logged. Node arguments are logged with the scope
				// mode, and other Generatable arguments with the node alone.
				if (traceGeneration && method.getName().equals("generate")) {
					Generatable node = (Generatable) args[0];
					if (node instanceof Node) {
						POMScope currentScope = scope.getCurrentScope();
						POMProcessor.this.context.log("[generation] mode=" + (currentScope == null ? "no scope" : currentScope.getMode()) + ", node=" + (Node) node);
					} else {
						POMProcessor.this.context.log("[generation] node=" + node);
					}
				}
				try {
					// The proxy forwards with the interface method, so dispatch reaches the
					// target's matching overload.
					return method.invoke(target, args);
				} catch (IllegalArgumentException iae) {
					throw new QueryException(iae);
				} catch (IllegalAccessException e) {
					throw new QueryException(e);
				} catch (InvocationTargetException e) {
					// The exception thrown by the target method is handed to
					// QueryException.throwUnique. The return after it exists only to satisfy the
					// compiler.
					QueryException.throwUnique(e.getTargetException());
					return null;
				}
			}
		};
		// The proxy implements only Generator, so calls outside that interface go directly to this
		// processor.
		return (Generator) Proxy.newProxyInstance(Generator.class.getClassLoader(), new Class[] { Generator.class }, h);
	}

	/**
	 * Constant true, so tracing logs every generate call that passes through the proxy.
	 */
	private static final boolean traceGeneration = true;

	private char prefix = '@';

	/**
	 * Hands out single-letter prefixes from A to Z, one per call on this processor. The 27th call
	 * throws.
	 */
	String getNextAliasPrefix() throws QueryException {
		if (prefix < 'Z') {
			++prefix;
			return "" + prefix;
		}
		throw new QueryException("Too many subqueries.");
	}

	/**
	 * Holds the scope stack for this processor. The tracer reads its current scope when logging.
	 */
	private ScopeSupport scopeSupport = new ScopeSupport(this);

	public ScopeSupport getScopeSupport() {
		return scopeSupport;
	}
}
