package wt.epm.query.pom.impl;

import wt.epm.query.QueryException;
import wt.fc.ResultProcessor;
import wt.pds.StatementSpec;

public class StatementSpecEvaluator extends AbstractEvaluator {
	private StatementSpec statementSpec;

	public StatementSpecEvaluator(POMProcessor processor, StatementSpec statementSpec) {
		super(processor);
		this.statementSpec = statementSpec;
	}

	public StatementSpec getStatementSpec() {
		return this.statementSpec;
	}

	public void setStatementSpec(StatementSpec statementSpec) {
		this.statementSpec = statementSpec;
	}

	public void execute(ResultProcessor resultProcessor) throws QueryException {
		getProcessor().execute(this.statementSpec, resultProcessor);
	}
}
