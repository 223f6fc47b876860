package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public interface Generator {
	public void generate(AggregateFunctionParamNode node) throws QueryException;

	public void generate(AliasNode node) throws QueryException;

	public void generate(AnalyticFunctionNode node) throws QueryException;

	public void generate(AtomListFromItemNode node) throws QueryException;

	public void generate(AtomListNode node) throws QueryException;

	public void generate(AttributeNode node) throws QueryException;

	public void generate(BetweenNode node) throws QueryException;

	public void generate(BinaryConditionNode node) throws QueryException;

	public void generate(BinaryScalarExpNode node) throws QueryException;

	public void generate(ClassFromItemNode node) throws QueryException;

	public void generate(ClassListFromItemNode node) throws QueryException;

	public void generate(ConfigSpecNode node) throws QueryException;

	public void generate(ExistsNode node) throws QueryException;

	public void generate(FromNode node) throws QueryException;

	public void generate(FunctionNode node) throws QueryException;

	public void generate(FunctionParamExpNode node) throws QueryException;

	public void generate(FunctionParamStarNode node) throws QueryException;

	public void generate(Generatable node) throws QueryException;

	public void generate(GroupByNode node) throws QueryException;

	public void generate(HavingNode node) throws QueryException;

	public void generate(InAtomListNode node) throws QueryException;

	public void generate(InScalarExpListNode node) throws QueryException;

	public void generate(InSubQueryNode node) throws QueryException;

	public void generate(IsNullNode node) throws QueryException;

	public void generate(JoinFromItemNode node) throws QueryException;

	public void generate(LikeNode node) throws QueryException;

	public void generate(LiteralBooleanNode node) throws QueryException;

	public void generate(LiteralDateNode node) throws QueryException;

	public void generate(LiteralNumberNode node) throws QueryException;

	public void generate(LiteralStringNode node) throws QueryException;

	public void generate(NavigateNode node) throws QueryException;

	public void generate(NotNode node) throws QueryException;

	public void generate(ObjectConfigSpecLineNode node) throws QueryException;

	public void generate(OrderByItemNode node) throws QueryException;

	public void generate(OrderByNode node) throws QueryException;

	public void generate(ParameterNode node) throws QueryException;

	public void generate(PartitionByNode node) throws QueryException;

	public void generate(QueryAtomListNode node) throws QueryException;

	public void generate(QueryExpressionNode node) throws QueryException;

	public void generate(QueryNode node) throws QueryException;

	public void generate(QuerySpecNode node) throws QueryException;

	public void generate(RecursionNode node) throws QueryException;

	public void generate(RelationalExpNode node) throws QueryException;

	public void generate(RootNode node) throws QueryException;

	public void generate(ScalarExpListNode node) throws QueryException;

	public void generate(ScalarSubQueryNode node) throws QueryException;

	public void generate(SelectItemNode node) throws QueryException;

	public void generate(SelectNode node) throws QueryException;

	public void generate(StopIfNode node) throws QueryException;

	public void generate(StringConfigSpecLineNode node) throws QueryException;

	public void generate(SubQueryFromItemNode node) throws QueryException;

	public void generate(TripleFromItemNode node) throws QueryException;

	public void generate(UminusNode node) throws QueryException;

	public void generate(UseAsNode node) throws QueryException;

	public void generate(VirtualSelectItemNode node) throws QueryException;

	public void generate(WhereNode node) throws QueryException;
}
