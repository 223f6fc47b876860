package wt.epm.query;

public interface QueryCartageCollector extends QueryCollector {

    public void addCartage(Object[] cartage) throws QueryException;
}
