package wt.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import wt.util.WTPropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.pds.ClassJoinCondition;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ResultBuilder;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTException;

public class QuerySpec implements StatementSpec, Cloneable
{
	static final long serialVersionUID = 1;

	private static final String AND = "AND";
	private static final String OR = "OR";
	private static final String OPEN_PAREN = "(";
	private static final String CLOSE_PAREN = ")";
	private static final String NOT = "NOT";

	private final FromClause fromClause = new FromClause();
	private final List<Boolean> selectableClasses = new ArrayList<Boolean>();
	private final List<Integer> selectedClasses = new ArrayList<Integer>();
	private final List<SelectItem> selectList = new ArrayList<SelectItem>();
	private final List<Object> whereClause = new ArrayList<Object>();
	private final List<ClassJoinCondition> joinList = new ArrayList<ClassJoinCondition>();
	private final List<OrderItem> orderByList = new ArrayList<OrderItem>();
	private final Map<Integer, Boolean> pendingDescendants = new HashMap<Integer, Boolean>();
	private final List<SelectItem> groupByList = new ArrayList<SelectItem>();
	private final List<WhereItem> havingList = new ArrayList<WhereItem>();
	private String hint;
	private int conditionCount;
	private boolean advancedQueryEnabled;
	private boolean distinct;
	private int queryLimit = -1;
	private int fetchSize;
	private boolean useBind = true;
	private ResultBuilder resultBuilder;
	private boolean descendantQuery = true;
	private boolean lock;
	private boolean querySet = true;
	private int depthThreshold;

	public QuerySpec()
	{
	}

	public QuerySpec(Class targetClass) throws QueryException
	{
		appendClassList(targetClass, true);
		querySet = false;
	}

	public QuerySpec(String targetClassName) throws QueryException
	{
		this(classFor(targetClassName));
	}

	private static Class classFor(String className) throws QueryException
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new QueryException(e);
		}
	}

	public QuerySpec(Class targetClass, Class linkClass) throws QueryException
	{
		this(targetClass);
		appendClassList(linkClass, false);
	}

	public int appendClassList(Class targetClass, boolean selectable) throws QueryException
	{
		if (targetClass == null)
			throw new QueryException("Class is null");
		selectableClasses.add(Boolean.valueOf(selectable));
		int index = fromClause.add(new ClassTableExpression(targetClass));
		if (selectable)
			setSelect(index, true);
		applyPendingDescendants(index);
		return index;
	}

	public int addClassList(Class targetClass, boolean selectable) throws QueryException
	{
		int index = fromClause.getPosition(targetClass);
		if (index < 0)
			return appendClassList(targetClass, selectable);
		if (selectable)
			setSelect(index, true);
		return index;
	}

	public int appendFrom(TableExpression table)
	{
		selectableClasses.add(Boolean.FALSE);
		int index = fromClause.add(table);
		applyPendingDescendants(index);
		return index;
	}

	private void applyPendingDescendants(int index)
	{
		Boolean included = pendingDescendants.remove(Integer.valueOf(index));
		if (included != null && fromClause.getTableExpressionAt(index) instanceof AbstractClassTableExpression)
			((AbstractClassTableExpression) fromClause.getTableExpressionAt(index)).setDescendantsIncluded(included.booleanValue());
	}

	public Class getClassAt(int index)
	{
		TableExpression table = fromClause.getTableExpressionAt(index);
		return (table instanceof AbstractClassTableExpression) ? ((AbstractClassTableExpression) table).getTableClass() : null;
	}

	public boolean isSelectable(int index)
	{
		return selectableClasses.get(index).booleanValue();
	}

	public boolean getSelect(int index)
	{
		return isSelectable(index);
	}

	public void setSelect(int index, boolean selectable)
	{
		selectableClasses.set(index, Boolean.valueOf(selectable));
		if (!selectable)
		{
			selectedClasses.remove(Integer.valueOf(index));
			getResultBuilder().getSelectOrder().remove(Integer.valueOf(index));
		}
		else if (!selectedClasses.contains(Integer.valueOf(index)))
		{
			selectedClasses.add(Integer.valueOf(index));
			getResultBuilder().getSelectOrder().add(Integer.valueOf(index));
		}
	}

	public List<Integer> getSelectedClasses()
	{
		return Collections.unmodifiableList(selectedClasses);
	}

	public FromClause getFromClause()
	{
		return fromClause;
	}

	public void appendSelect(ColumnExpression column, boolean selectOnly)
	{
		appendSelect(new SelectItem(column, null, selectOnly));
	}

	public void appendSelect(ColumnExpression column, int[] fromIndices, boolean selectOnly) throws QueryException
	{
		checkIndices(fromIndices);
		appendSelect(new SelectItem(column, fromIndices.clone(), selectOnly));
	}

	public void appendSelect(ColumnExpression column, int fromIndex, boolean selectOnly) throws QueryException
	{
		appendSelect(column, new int[] { fromIndex }, selectOnly);
	}

	public void appendSelectAttribute(String attribute, int fromIndex, boolean selectOnly) throws QueryException
	{
		Class cls = getClassAt(fromIndex);
		if (cls == null)
			throw new QueryException("No class at from index " + fromIndex);
		appendSelect(new ClassAttribute(cls, attribute), new int[] { fromIndex }, selectOnly);
	}

	public void appendSelectReference(String reference, int fromIndex, boolean selectOnly) throws QueryException
	{
		Class cls = getClassAt(fromIndex);
		if (cls == null)
			throw new QueryException("No class at from index " + fromIndex);
		appendSelectReference(new ClassAttribute(cls, reference + ".classname"), new ClassAttribute(cls, reference + ".id"), fromIndex, fromIndex,
			selectOnly);
	}

	public void appendSelectReference(ColumnExpression classname, ColumnExpression id, int classnameIndex, int idIndex, boolean selectOnly)
		throws QueryException
	{
		checkIndices(new int[] { classnameIndex, idIndex });
		appendSelect(new SelectItem(classname, new int[] { classnameIndex }, selectOnly, new SelectItem(id, new int[] { idIndex }, selectOnly)));
	}

	private void appendSelect(SelectItem item)
	{
		selectList.add(item);
		getResultBuilder().getSelectOrder().add(item);
	}

	public List getSelectList()
	{
		return Collections.unmodifiableList(selectList);
	}

	public void appendWhere(WhereExpression expression) throws QueryException
	{
		appendWhere(expression, new int[] { 0 });
	}

	public void appendWhere(WhereExpression expression, int fromIndex) throws QueryException
	{
		appendWhere(expression, new int[] { fromIndex });
	}

	public void appendWhere(WhereExpression expression, int fromIndex1, int fromIndex2) throws QueryException
	{
		appendWhere(expression, new int[] { fromIndex1, fromIndex2 });
	}

	public void appendWhere(WhereExpression expression, int[] fromIndices) throws QueryException
	{
		if (expression == null)
			throw new QueryException("Where expression is null");
		if (fromIndices == null)
			fromIndices = new int[] { 0 };
		checkIndices(fromIndices);
		if (!whereClause.isEmpty())
		{
			Object last = whereClause.get(whereClause.size() - 1);
			if (!(last == AND || last == OR || last == OPEN_PAREN || last == NOT))
				throw new QueryException("A where expression must follow AND, OR, NOT or an open parenthesis");
		}
		whereClause.add(new WhereItem(expression, fromIndices.clone()));
		conditionCount++;
	}

	public void appendWhere(WhereExpression expression, TableExpression[] tables, String[] aliases) throws QueryException
	{
		if (expression == null)
			throw new QueryException("Where expression is null");
		if (tables.length != aliases.length)
			throw new QueryException("Table expressions and aliases differ in length");
		if (!whereClause.isEmpty())
		{
			Object last = whereClause.get(whereClause.size() - 1);
			if (!(last == AND || last == OR || last == OPEN_PAREN || last == NOT))
				throw new QueryException("A where expression must follow AND, OR, NOT or an open parenthesis");
		}
		whereClause.add(new WhereItem(expression, tables.clone(), aliases.clone()));
		conditionCount++;
	}

	public void appendSearchCondition(SearchCondition condition) throws QueryException
	{
		appendWhere(condition, new int[] { 0 });
	}

	public void appendSearchCondition(SearchCondition condition, int fromIndex1, int fromIndex2) throws QueryException
	{
		appendWhere(condition, new int[] { fromIndex1, fromIndex2 });
	}

	public void appendCondition(WhereExpression condition) throws QueryException
	{
		andIfNeeded();
		appendWhere(condition, new int[] { 0 });
	}

	private void andIfNeeded()
	{
		if (!whereClause.isEmpty())
		{
			Object last = whereClause.get(whereClause.size() - 1);
			if (!(last == AND || last == OR || last == OPEN_PAREN || last == NOT))
				appendAnd();
		}
	}

	public void appendJoin(int linkIndex, String role, int targetIndex) throws WTException
	{
		checkIndices(new int[] { linkIndex, targetIndex });
		joinList.add(new ClassJoinCondition(linkIndex, role, targetIndex));
	}

	public List<ClassJoinCondition> getJoinList()
	{
		return Collections.unmodifiableList(joinList);
	}

	public Class getPrimaryClass()
	{
		return getClassAt(0);
	}

	public boolean isDescendantQuery()
	{
		return descendantQuery;
	}

	public void setDescendantsIncluded(boolean descendantsIncluded, int fromIndex) throws WTPropertyVetoException
	{
		if (fromIndex >= fromClause.getCount())
			pendingDescendants.put(Integer.valueOf(fromIndex), Boolean.valueOf(descendantsIncluded));
		else
			((AbstractClassTableExpression) fromClause.getTableExpressionAt(fromIndex)).setDescendantsIncluded(descendantsIncluded);
	}

	public void setDescendantQuery(boolean descendantQuery) throws WTPropertyVetoException
	{
		this.descendantQuery = descendantQuery;
	}

	public boolean isLock()
	{
		return lock;
	}

	public void setLock(boolean lock)
	{
		this.lock = lock;
	}

	public StatementBuilder getStatementBuilder()
	{
		return new QuerySpecStatementBuilder(this);
	}

	public ResultBuilder getResultBuilder()
	{
		if (resultBuilder == null)
			resultBuilder = new ResultBuilder();
		return resultBuilder;
	}

	public void appendAnd()
	{
		whereClause.add(AND);
	}

	public void appendOr()
	{
		whereClause.add(OR);
	}

	public void appendNot()
	{
		whereClause.add(NOT);
	}

	public void appendOpenParen()
	{
		whereClause.add(OPEN_PAREN);
	}

	public void appendCloseParen()
	{
		whereClause.add(CLOSE_PAREN);
	}

	public int getConditionCount()
	{
		return conditionCount;
	}

	public String getWhere()
	{
		StringBuilder where = new StringBuilder();
		for (Object each : whereClause)
		{
			where.append(where.length() == 0 ? "" : " ");
			where.append(each instanceof WhereItem ? "(" + each + ")" : each);
		}
		return where.toString();
	}

	public void appendWhereClause(QuerySpec source) throws QueryException
	{
		for (Object each : source.whereClause)
		{
			if (each instanceof WhereItem && ((WhereItem) each).tables != null)
				appendWhere(((WhereItem) each).expression, ((WhereItem) each).tables, ((WhereItem) each).aliases);
			else if (each instanceof WhereItem)
				appendWhere(((WhereItem) each).expression, ((WhereItem) each).fromIndices);
			else if (AND.equals(each))
				appendAnd();
			else if (OR.equals(each))
				appendOr();
			else if (NOT.equals(each))
				appendNot();
			else if (OPEN_PAREN.equals(each))
				appendOpenParen();
			else
				appendCloseParen();
		}
	}

	public WhereClause getWhereClause()
	{
		return new WhereClause(whereClause);
	}

	public void appendOrderBy(OrderBy orderBy) throws QueryException
	{
		appendOrderBy(orderBy, new int[] { 0 });
	}

	public void appendOrderBy(OrderBy orderBy, int fromIndex) throws QueryException
	{
		appendOrderBy(orderBy, new int[] { fromIndex });
	}

	public void appendOrderBy(OrderBy orderBy, int[] fromIndices) throws QueryException
	{
		checkIndices(fromIndices);
		orderByList.add(new OrderItem(orderBy, fromIndices.clone()));
	}

	public void appendOrderBy(Class targetClass, String attribute, boolean descending) throws QueryException
	{
		appendOrderBy(new OrderBy(new ClassAttribute(targetClass, attribute), descending), fromClause.getPosition(targetClass));
	}

	public void appendOrderBy(Class targetClass, String attribute, boolean descending, SQLFunction function) throws QueryException
	{
		appendOrderBy(new OrderBy(function, descending), fromClause.getPosition(targetClass));
	}

	public List getOrderByList()
	{
		return Collections.unmodifiableList(orderByList);
	}

	public void appendGroupBy(ColumnExpression column, int fromIndex, boolean select) throws QueryException
	{
		appendGroupBy(column, new int[] { fromIndex }, select);
	}

	/**
	 * @param select whether the column is selected too, after the columns selected so far
	 */
	public void appendGroupBy(ColumnExpression column, int[] fromIndices, boolean select) throws QueryException
	{
		checkIndices(fromIndices);
		groupByList.add(new SelectItem(column, fromIndices.clone(), false));
		if (select)
			appendSelect(new SelectItem(column, fromIndices.clone(), false));
	}

	public List getGroupByList()
	{
		return Collections.unmodifiableList(groupByList);
	}

	public void appendHaving(WhereExpression expression, int[] fromIndices) throws QueryException
	{
		checkIndices(fromIndices);
		havingList.add(new WhereItem(expression, fromIndices.clone()));
	}

	public List getHavingList()
	{
		return Collections.unmodifiableList(havingList);
	}

	public boolean isAdvancedQuery()
	{
		return !groupByList.isEmpty() || !havingList.isEmpty();
	}

	public void appendHint(String hint) throws WTException
	{
		this.hint = (this.hint == null) ? hint : this.hint + ' ' + hint;
	}

	public String getHint()
	{
		return hint;
	}

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct) throws WTPropertyVetoException
	{
		this.distinct = distinct;
	}

	public int getQueryLimit()
	{
		return queryLimit;
	}

	public void setQueryLimit(int queryLimit)
	{
		this.queryLimit = queryLimit;
	}

	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) throws WTPropertyVetoException
	{
		this.fetchSize = fetchSize;
	}

	public boolean isUseBind()
	{
		return useBind;
	}

	public void setUseBind(boolean useBind) throws WTPropertyVetoException
	{
		this.useBind = useBind;
	}

	public void setDepthThreshold(int depthThreshold) throws WTPropertyVetoException
	{
		this.depthThreshold = depthThreshold;
	}

	public void setQuerySet(boolean querySet) throws WTPropertyVetoException
	{
		this.querySet = querySet;
	}

	public boolean isQuerySet()
	{
		return querySet;
	}

	@Override
	public Object clone()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
			{
				return in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void checkIndices(int[] fromIndices) throws QueryException
	{
		for (int i = 0; i < fromIndices.length; i++)
		{
			if (fromIndices[i] < -1 || fromIndices[i] >= fromClause.getCount())
				throw new QueryException("From index " + fromIndices[i] + " is out of range 0.." + (fromClause.getCount() - 1));
		}
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder("SELECT ");
		if (distinct)
			buffer.append("DISTINCT ");
		buffer.append(selectList.isEmpty() ? "*" : selectList.toString());
		buffer.append(" FROM ").append(fromClause);
		if (!whereClause.isEmpty())
			buffer.append(" WHERE ").append(whereClause);
		if (!orderByList.isEmpty())
			buffer.append(" ORDER BY ").append(orderByList);
		return buffer.toString();
	}

	public static final class SelectItem implements java.io.Serializable
	{
		static final long serialVersionUID = 1;

		public final ColumnExpression column;
		public final int[] fromIndices;
		public final boolean selectOnly;
		public final SelectItem referenceId;

		SelectItem(ColumnExpression column, int[] fromIndices, boolean selectOnly)
		{
			this(column, fromIndices, selectOnly, null);
		}

		SelectItem(ColumnExpression column, int[] fromIndices, boolean selectOnly, SelectItem referenceId)
		{
			this.column = column;
			this.fromIndices = fromIndices;
			this.selectOnly = selectOnly;
			this.referenceId = referenceId;
		}

		@Override
		public String toString()
		{
			return String.valueOf(column);
		}
	}

	public static final class WhereItem implements java.io.Serializable
	{
		static final long serialVersionUID = 1;

		public final WhereExpression expression;
		public final int[] fromIndices;
		public final TableExpression[] tables;
		public final String[] aliases;

		WhereItem(WhereExpression expression, int[] fromIndices)
		{
			this.expression = expression;
			this.fromIndices = fromIndices;
			this.tables = null;
			this.aliases = null;
		}

		WhereItem(WhereExpression expression, TableExpression[] tables, String[] aliases)
		{
			this.expression = expression;
			this.fromIndices = null;
			this.tables = tables;
			this.aliases = aliases;
		}

		@Override
		public String toString()
		{
			return String.valueOf(expression);
		}
	}

	public static final class OrderItem implements java.io.Serializable
	{
		static final long serialVersionUID = 1;

		public final OrderBy orderBy;
		public final int[] fromIndices;

		OrderItem(OrderBy orderBy, int[] fromIndices)
		{
			this.orderBy = orderBy;
			this.fromIndices = fromIndices;
		}

		@Override
		public String toString()
		{
			return String.valueOf(orderBy);
		}
	}
}
