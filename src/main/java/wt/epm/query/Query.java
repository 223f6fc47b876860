package wt.epm.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.query.pom.impl.POMProcessor;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.util.WTProperties;

public class Query extends AbstractQuery {

    private static final boolean USE_IN_CLAUSE_BIND_OPTIMIZATION;

    static {
        boolean value = true;
        try {
            value = WTProperties.getLocalProperties().getProperty("wt.epm.query.inClauseBindOptimization", true);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        USE_IN_CLAUSE_BIND_OPTIMIZATION = value;
    }

    public static boolean getUseInClauseBindOptimizationProperty() {
        return USE_IN_CLAUSE_BIND_OPTIMIZATION;
    }

    public Query() throws QueryException {
        super();
    }

    public Query(String queryString) throws QueryException {
        super(queryString);
    }

    public Query(String queryString, boolean debug) throws QueryException {
        super(queryString, debug);
    }

    public void execute(QueryCollector collector) throws QueryException {
        execute(new POMProcessor(), collector);
    }

    public QueryResult execute() throws QueryException {
        final ObjectVector rows = new ObjectVector();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                rows.addElement(cartage);
            }
        });
        return new QueryResult(rows);
    }

    public List executeList() throws QueryException {
        return executeList(0);
    }

    public List executeList(String alias) throws QueryException {
        return executeList(selectIndexOf(alias));
    }

    private List executeList(final int index) throws QueryException {
        final List results = new ArrayList();
        execute(new QueryObjectCollector() {
            public int getSelectIndex() {
                return index;
            }

            public void addObject(Object object) {
                results.add(object);
            }
        });
        return results;
    }

    public <K, V> Map<K, Collection<V>> executeNoDistinct(Class<K> keyClass, Class<V> valueClass, String keyAlias, String valueAlias) throws QueryException {
        final int keyIndex = selectIndexOf(keyAlias);
        final int valueIndex = selectIndexOf(valueAlias);
        final Map<K, Collection<V>> results = new HashMap<K, Collection<V>>();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                K key = keyClass.cast(cartage[keyIndex]);
                Collection<V> values = results.get(key);
                if (values == null) {
                    values = new ArrayList<V>();
                    results.put(key, values);
                }
                values.add(valueClass.cast(cartage[valueIndex]));
            }
        });
        return results;
    }

    private int selectIndexOf(String alias) throws QueryException {
        return getRootNode().getQueryStatement().getSelectItem(alias).getIndex();
    }
}
