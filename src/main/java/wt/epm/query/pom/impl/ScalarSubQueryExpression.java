package wt.epm.query.pom.impl;

import wt.pds.StatementSpec;
import wt.query.SubSelectExpression;

public class ScalarSubQueryExpression extends SubSelectExpression {
	public ScalarSubQueryExpression(StatementSpec statementSpec) {
		super(statementSpec);
	}
}
