package wt.epm.query.pom.impl;

import wt.epm.query.QueryCollector;
import wt.fc.ResultProcessor;

public class POMQueryCollector implements QueryCollector {
	private ResultProcessor resultProcessor;

	public POMQueryCollector(ResultProcessor resultProcessor) {
		this.resultProcessor = resultProcessor;
	}

	public ResultProcessor getResultProcessor() {
		return this.resultProcessor;
	}
}
