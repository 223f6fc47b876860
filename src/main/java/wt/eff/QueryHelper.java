package wt.eff;

import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.query.WhereExpression;

public class QueryHelper {

    private static final String DELETION_ID = "deletionReference.key.id";

    public static WhereExpression newCurrentEffCondition() throws QueryException {
        CompositeWhereExpression current = new CompositeWhereExpression(LogicalOperator.OR);
        current.append(new SearchCondition(EffRecord.class, DELETION_ID, SearchCondition.IS_NULL));
        current.append(new SearchCondition(EffRecord.class, DELETION_ID, SearchCondition.LESS_THAN, Long.valueOf(1L)));
        return current;
    }
}
