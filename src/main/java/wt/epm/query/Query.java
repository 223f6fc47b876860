package wt.epm.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.query.pom.impl.POMProcessor;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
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
        execute(new POMProcessor(), resultParams.isEmpty() ? collector : mapResults(collector));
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

    public List<Object[]> executeList() throws QueryException {
        final List<Object[]> results = new ArrayList<Object[]>();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                results.add(cartage);
            }
        });
        return results;
    }

    public <T> List<T> executeList(String alias) throws QueryException {
        return executeList(selectIndexOf(alias));
    }

    public Object findFirstObject() throws QueryException {
        List<Object[]> results = executeList();
        return results.isEmpty() ? null : results.get(0)[0];
    }

    public Map execute(String keyAlias, String valueAlias) throws QueryException {
        return execute(Object.class, Object.class, keyAlias, valueAlias);
    }

    public Map execute(String keyAlias) throws QueryException {
        return execute(Object.class, keyAlias);
    }

    public <K> Map<K, Object[]> execute(Class<K> keyClass, String keyAlias) throws QueryException {
        final int keyIndex = selectIndexOf(keyAlias);
        final Map<K, Object[]> results = new HashMap<K, Object[]>();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                results.put(keyClass.cast(cartage[keyIndex]), cartage);
            }
        });
        return results;
    }

    public <K, V> Map<K, V> execute(Class<K> keyClass, Class<V> valueClass, String keyAlias, String valueAlias) throws QueryException {
        final int keyIndex = selectIndexOf(keyAlias);
        final int valueIndex = selectIndexOf(valueAlias);
        final Map<K, V> results = new HashMap<K, V>();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                results.put((K) cartage[keyIndex], (V) cartage[valueIndex]);
            }
        });
        return results;
    }

    public QuerySpec prepareQuerySpec() throws QueryException {
        POMProcessor processor = new POMProcessor();
        processor.setContext(new ProcessorContextImpl(this));
        StatementSpec statementSpec = processor.prepareStatementSpec();
        if (!(statementSpec instanceof QuerySpec))
            throw new QueryException("Query does not prepare a single query specification: " + statementSpec);
        return (QuerySpec) statementSpec;
    }

    private Map<Integer, String> resultParams = new HashMap<Integer, String>();

    /**
     * Sets the parameter and maps the results of the select item alias back onto its objects.
     */
    public void setParam(String paramName, Object paramValue, String resultAlias) throws QueryException {
        super.setParam(paramName, paramValue);
        mapResultOnParam(paramName, resultAlias);
    }

    public void mapResultOnParam(String paramName, String alias) throws QueryException {
        getParameterScope().checkParamName(paramName);
        resultParams.put(Integer.valueOf(selectIndexOf(alias)), paramName);
    }

    private QueryCollector mapResults(final QueryCollector collector) throws QueryException {
        final POMProcessor keys = new POMProcessor();
        final Map<Integer, Map<Object, Object>> maps = new HashMap<Integer, Map<Object, Object>>();
        for (Map.Entry<Integer, String> entry : resultParams.entrySet()) {
            Object param = getParam(entry.getValue());
            Collection objects = param instanceof Collection ? (Collection) param
                    : param instanceof Object[] ? Arrays.asList((Object[]) param) : Collections.singleton(param);
            maps.put(entry.getKey(), POMProcessor.indexByLongId(objects));
        }
        if (collector instanceof QueryObjectCollector) {
            final QueryObjectCollector objectCollector = (QueryObjectCollector) collector;
            final Map<Object, Object> map = maps.get(Integer.valueOf(objectCollector.getSelectIndex()));
            return map == null ? collector : new QueryObjectCollector() {
                public int getSelectIndex() {
                    return objectCollector.getSelectIndex();
                }

                public void addObject(Object object) throws QueryException {
                    objectCollector.addObject(mapResult(map, keys, object));
                }
            };
        }
        final QueryCartageCollector cartageCollector = (QueryCartageCollector) collector;
        return new QueryCartageCollector() {
            public void addCartage(Object[] cartage) throws QueryException {
                for (Map.Entry<Integer, Map<Object, Object>> entry : maps.entrySet()) {
                    int index = entry.getKey().intValue();
                    cartage[index] = mapResult(entry.getValue(), keys, cartage[index]);
                }
                cartageCollector.addCartage(cartage);
            }
        };
    }

    private static Object mapResult(Map<Object, Object> map, POMProcessor keys, Object value) throws QueryException {
        Object mapped = map.get(keys.getObjectKey(value));
        return mapped == null ? value : mapped;
    }

    public <T> List<T> executeList(final int index) throws QueryException {
        final List<T> results = new ArrayList<T>();
        execute(new QueryObjectCollector() {
            public int getSelectIndex() {
                return index;
            }

            @SuppressWarnings("unchecked")
            public void addObject(Object object) {
                results.add((T) object);
            }
        });
        return results;
    }

    public Map executeNoDistinct(String keyAlias, String valueAlias) throws QueryException {
        return executeNoDistinct(Object.class, Object.class, keyAlias, valueAlias);
    }

    public <K, V> Map<K, Collection<V>> executeNoDistinct(Class<K> keyClass, Class<V> valueClass, String keyAlias, String valueAlias) throws QueryException {
        final int keyIndex = selectIndexOf(keyAlias);
        final int valueIndex = selectIndexOf(valueAlias);
        final Map<K, Collection<V>> results = new HashMap<K, Collection<V>>();
        execute(new QueryCartageCollector() {
            public void addCartage(Object[] cartage) {
                K key = (K) cartage[keyIndex];
                Collection<V> values = results.get(key);
                if (values == null) {
                    values = new ArrayList<V>();
                    results.put(key, values);
                }
                values.add((V) cartage[valueIndex]);
            }
        });
        return results;
    }

    private int selectIndexOf(String alias) throws QueryException {
        return getRootNode().getQueryStatement().getSelectItem(alias).getIndex();
    }
}
