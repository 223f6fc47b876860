package wt.epm.query;

public interface QueryProcessor {
	public void setContext(QueryProcessorContext context) throws QueryException;

	public void execute(QueryCollector collector) throws QueryException;
}
