package wt.epm.query.pom.impl;

import wt.epm.query.QueryException;
import wt.fc.ResultProcessor;

public interface Evaluator {
	public void execute(ResultProcessor resultProcessor) throws QueryException;
}
