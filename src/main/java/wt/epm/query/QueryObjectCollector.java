package wt.epm.query;

public interface QueryObjectCollector extends QueryCollector {

    public int getSelectIndex();

    public void addObject(Object object) throws QueryException;
}
