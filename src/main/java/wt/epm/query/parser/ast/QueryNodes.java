package wt.epm.query.parser.ast;

public class QueryNodes {
	public enum SetOperation {
		UNION, UNION_ALL, MINUS, INTERSECT
	}

	public enum JoinType {
		INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN
	}

	public enum LogicalOperation {
		OR, AND
	}

	public enum ComparisonOperation {
		EQ, NE, GT, GE, LT, LE
	}
}
