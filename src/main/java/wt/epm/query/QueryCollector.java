package wt.epm.query;

public interface QueryCollector {
}
