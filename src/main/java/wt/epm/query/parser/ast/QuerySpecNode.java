package wt.epm.query.parser.ast;

import java.util.List;

import wt.epm.query.QueryException;

public class QuerySpecNode extends QueryContainer {
	private List<String> hints;
	private SelectNode select;
	private FromNode from;
	private WhereNode where;
	private GroupByNode groupBy;
	private HavingNode having;
	private OrderByNode orderBy;

	public QuerySpecNode(List<String> hints, SelectNode select, FromNode from, WhereNode where, GroupByNode groupBy, HavingNode having, OrderByNode orderBy) {
		this.hints = hints;
		this.select = select;
		this.from = from;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
	}

	public QuerySpecNode getQueryStatement() {
		return this;
	}

	public SelectItemNode getSelectItem(String alias) throws QueryException {
		if (alias != null)
			for (SelectItemNode item : this.select.getSelectList())
				if (item.isNamed(alias))
					return item;
		throw new QueryException("Invalid select item: alias=\"" + alias + "\"");
	}

	public List<String> getHints() {
		return this.hints;
	}

	public SelectNode getSelect() {
		return this.select;
	}

	public FromNode getFrom() {
		return this.from;
	}

	public WhereNode getWhere() {
		return this.where;
	}

	public GroupByNode getGroupBy() {
		return this.groupBy;
	}

	public HavingNode getHaving() {
		return this.having;
	}

	public OrderByNode getOrderBy() {
		return this.orderBy;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
