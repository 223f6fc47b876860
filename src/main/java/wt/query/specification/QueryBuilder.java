package wt.query.specification;

import java.util.List;

import wt.pds.StatementSpec;
import wt.query.LogicalOperator;
import wt.query.NegatedExpression;
import wt.query.ObjectReferenceSpec;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

public class QueryBuilder
{
	public StatementSpec getQueryObjectResult(DefaultSearchSpecification target) throws WTException
	{
		DefaultCriteriaSpecification criteria = target.getCriteria();
		if (criteria == null || criteria.getSelectionSearchSpecs().size() != 1 || criteria.getParentAt(0) != null)
			throw new QueryException("The search needs exactly one selected class search");
		DefaultClassSearchSpec selection = criteria.getSelectionSearchSpecs().get(0);
		if (selection.getTargetClasses().size() != 1)
			throw new QueryException("The class search needs exactly one target class");
		Class targetClass = selection.getTargetClasses().get(0);
		ObjectReferenceSpec spec = new ObjectReferenceSpec(targetClass);
		List<SearchExpression> expressions = selection.getSearchExpressions();
		for (int i = 0; i < expressions.size(); i++)
		{
			if (i > 0)
			{
				if (selection.getConnectorAt(i) == LogicalOperator.OR)
					spec.appendOr();
				else
					spec.appendAnd();
			}
			spec.appendWhere(toWhereExpression(targetClass, expressions.get(i)), 0);
		}
		return spec;
	}

	private static WhereExpression toWhereExpression(Class targetClass, SearchExpression expression) throws QueryException
	{
		if (expression instanceof LatestIterationExp)
			return VersionControlHelper.getSearchCondition(targetClass, true);
		if (!(expression instanceof AttributeSearchExp))
			throw new QueryException("Search expression " + expression + " cannot be queried");
		AttributeSearchExp attribute = (AttributeSearchExp) expression;
		AttributeValueCriteria criteria = attribute.getValue();
		Object value = (criteria instanceof UnaryValue) ? ((UnaryValue) criteria).getValue() : null;
		String operator = attribute.getOperator().getSQL();
		SearchCondition condition = (value == null) ? new SearchCondition(targetClass, attribute.getAttributeName(), operator)
				: new SearchCondition(targetClass, attribute.getAttributeName(), operator, value);
		String escape = (attribute.getOperator() instanceof UnaryOperator) ? ((UnaryOperator) attribute.getOperator()).getLikeEscapeString() : null;
		if (escape != null && (attribute.getOperator() == UnaryOperator.LIKE || attribute.getOperator() == UnaryOperator.NOT_LIKE))
		{
			try
			{
				condition.setOption("escape '" + escape + "'");
			}
			catch (WTPropertyVetoException e)
			{
				throw new QueryException(e);
			}
		}
		return attribute.isNegated() ? new NegatedExpression(condition) : condition;
	}
}
