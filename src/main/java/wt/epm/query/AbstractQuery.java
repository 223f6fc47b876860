/*
 * Holds a query string, its parsed tree and a root parameter scope, and runs query processors
 * against them. setRequest parses the text with QueryParser into a RootNode and then checks every
 * parameter already set against the names the tree contains. execute wraps the query in a fresh
 * ProcessorContextImpl, through which the processor reads the tree, parameters, options, attribute
 * mappings and class lookups, and afterwards keeps the attributes stored under RESULT_ATTRIBUTES.
 * The attribute-name mapping, the parse cache and the reflectively loaded SQL formatter are static
 * and shared by all instances.
 */
package wt.epm.query;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java_cup.runtime.Symbol;

import javax.naming.InvalidNameException;
import javax.naming.Name;

import wt.epm.query.parser.QueryParser;
import wt.epm.query.parser.ast.CompositeName;
import wt.epm.query.parser.ast.RootNode;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.util.WTProperties;

public abstract class AbstractQuery {
	private static final EPMLogger logger = EPMLogger
			.getLogger(AbstractQuery.class);
	private String queryString = null;

	/**
	 * Leaves the tree unset; setRequest must run before execute, which otherwise throws.
	 */
	public AbstractQuery() throws QueryException {
	}

	public AbstractQuery(String queryString) throws QueryException {
		this(queryString, false);
	}

	public AbstractQuery(String queryString, boolean debug)
			throws QueryException {
		setRequest(queryString, debug);
	}

	private boolean useAuthorization = true;

	public boolean isUseAuthorization() {
		return useAuthorization;
	}

	public void setUseAuthorization(boolean useAuthorization) {
		this.useAuthorization = useAuthorization;
	}

	private boolean bypassMarkForDelete = false;

	public boolean isBypassMarkForDelete() {
		return bypassMarkForDelete;
	}

	public void setBypassMarkForDelete(boolean bypassMarkForDelete) {
		this.bypassMarkForDelete = bypassMarkForDelete;
	}

	private RootNode rootNode = null;

	protected RootNode getRootNode() {
		return this.rootNode;
	}

	/**
	 * Runs a DumpProcessor over the tree with no collector; the context is built here directly,
	 * so, unlike execute, there is no check for a missing tree first.
	 */
	public void dumpParserTree(PrintStream out) throws QueryException {
		QueryProcessor dumpProcessor = new DumpProcessor(out);
		dumpProcessor.setContext(new ProcessorContextImpl(this));
		dumpProcessor.execute(null);
	}

	public void setRequest(String pQuery) throws QueryException {
		setRequest(pQuery, false);
	}

	public void setRequest(String pQuery, boolean debug)
			throws QueryException {
		// Parsing comes first because parameters set earlier, for example after the no-argument
		// constructor, were only null-checked and are validated here against the new tree.
		parse(pQuery, debug);
		checkAllParamNames();
	}

	protected void parse(String pQuery, boolean debug)
			throws QueryException {
		if (pQuery == null)
			throw new QueryException("Query string is null.");
		// The text is stored before parsing, so after a failed parse it is still there for logging
		// and toString while the tree stays null.
		this.queryString = pQuery;
		this.rootNode = null;
		if (this.rootNode == null)
			try {
				QueryParser parser = QueryParser.createParser(pQuery);
				Symbol parserResult = null;
				// Both parse variants return a java_cup Symbol whose value is the tree;
				// debug_parse additionally traces the parse.
				if (debug)
					parserResult = parser.debug_parse();
				else
					parserResult = parser.parse();
				this.rootNode = ((RootNode) parserResult.value);
				// Only a non-null tree is cached, and only when this instance has caching switched
				// on.
				if ((this.useCache) && (this.rootNode != null))
					putToCache(pQuery, this.rootNode);
			} catch (QueryException ex) {
				// QueryException passes through unchanged; any other Throwable, errors included,
				// is wrapped so callers see a single exception type.
				throw ex;
			} catch (Throwable t) {
				throw new QueryException(t);
			}
		if (this.rootNode == null)
			throw new QueryException("Parser problem. Parser tree is null.");
	}

	/**
	 * The view given to a processor for one execution; option, mapping and class lookups go back
	 * to the owning query, while the scope stack pointer and attribute maps belong to this
	 * context.
	 */
	protected class ProcessorContextImpl implements QueryProcessorContext {
		private AbstractQuery query;

		ProcessorContextImpl(AbstractQuery query) {
			this.query = query;
		}

		public RootNode getRootNode() {
			return query.rootNode;
		}

		public boolean isUseAuthorization() {
			return query.isUseAuthorization();
		}

		public void setUseAuthorization(boolean useAuthorization) {
			query.setUseAuthorization(useAuthorization);
		}

		public boolean isBypassMarkForDelete() {
			return query.isBypassMarkForDelete();
		}

		public void setBypassMarkForDelete(boolean bypassMarkForDelete) {
			query.setBypassMarkForDelete(bypassMarkForDelete);
		}

		public Name mapAttribute(Name attrName) throws QueryException {
			return query.mapAttribute(attrName);
		}

		public Class<?> findJavaClass(String className) {
			return query.findJavaClass(className);
		}

		/**
		 * Starts at the enclosing query's root scope, so parameters set on the query are visible;
		 * pushes and pops move only this context's pointer.
		 */
		ParameterScope parameterScope = queryParameterScope;

		/**
		 * The new scope chains to the current one, so lookups fall back outward: with a=1 on the
		 * query and a=2 set after a push, getParam returns 2 until the matching pop, then 1.
		 */
		public void pushParameterScope() {
			this.parameterScope = new AbstractQuery.QueryParameterScope(
					this.parameterScope);
		}

		/**
		 * Each pop must pair with an earlier push; popping past the query's root scope leaves this
		 * context with no scope.
		 */
		public void popParameterScope() {
			this.parameterScope = this.parameterScope.getSuperScope();
		}

		public Object getParam(String paramName) throws QueryException {
			return this.parameterScope.getParam(paramName);
		}

		/**
		 * The single value reaches the varargs setParam as a one-element array, so it is stored
		 * unwrapped, and a null value is rejected.
		 */
		public void setParam(String paramName, Object paramValue)
				throws QueryException {
			this.parameterScope.setParam(paramName, paramValue);
		}

		/**
		 * Two-level map from object key to attribute key to value, created on the first
		 * setAttribute; the getters return null until then.
		 */
		private Map<Object, Map<Object, Object>> attrs = null;

		public Map<Object, Object> getAttributes(Object objectKey) {
			return this.attrs == null ? null : this.attrs.get(objectKey);
		}

		public Object getAttribute(Object objectKey, Object attributeKey) {
			Map m = this.attrs == null ? null : this.attrs.get(objectKey);
			return m == null ? null : m.get(attributeKey);
		}

		public void setAttribute(Object objectKey, Object attributeKey,
				Object attributeValue) {
			// When the outer map is new, the inner map cannot exist yet, so the lookup is skipped
			// and both levels are created.
			Map m = null;
			if (this.attrs == null)
				this.attrs = new HashMap();
			else
				m = this.attrs.get(objectKey);
			if (m == null) {
				m = new HashMap();
				this.attrs.put(objectKey, m);
			}
			m.put(attributeKey, attributeValue);
		}

		public boolean isLogEnabled() {
			return AbstractQuery.isLogEnabled();
		}

		public void logSql(String sql) {
			AbstractQuery.logSql(sql);
		}

		public void log(String msg) {
			AbstractQuery.log(msg);
		}

		public void internalError(String errMsg) throws QueryException {
			AbstractQuery.internalError(errMsg);
		}
	}

	private Map<Object, Object> resultAttributes = null;

	/**
	 * Reads the map the last execute took from the RESULT_ATTRIBUTES entry; null before any
	 * execute or when the processor stored nothing there.
	 */
	public Object getResultAttribute(String key) {
		return this.resultAttributes == null ? null : this.resultAttributes.get(key);
	}

	protected void execute(QueryProcessor qp, QueryCollector qc)
			throws QueryException {
		// Timing closes in finally, so the elapsed time is logged even when the processor throws.
		long tt = logger.starttiming("Query: " + this.queryString);
		try {
			if (getRootNode() == null) {
				throw new QueryException("Request is null.");
			}
			// A new context per call keeps pushed scopes and attributes from carrying over between
			// executions, while parameters set on the query itself persist.
			QueryProcessorContext pc = new ProcessorContextImpl(this);
			qp.setContext(pc);
			qp.execute(qc);

			// Replaced on every run, with null if nothing was stored, so earlier results are
			// discarded.
			this.resultAttributes = ((Map) pc.getAttributes(QueryProcessorContext.RESULT_ATTRIBUTES));
		} finally {
			logger.elapsedTime("Query is done", tt);
		}
	}

	/**
	 * Static and shared by every query; each name can be registered only once.
	 */
	private static Map<Name, Name> attrNameMap = new HashMap();

	public static void regirterAttributeMapping(String name, String mappedName) throws QueryException {
		try {
			// The string forms are parsed into composite names; a malformed name surfaces as a
			// QueryException.
			regirterAttributeMapping(new CompositeName(name),
					new CompositeName(mappedName));
		} catch (InvalidNameException ex) {
			throw new QueryException(ex);
		}
	}

	public static void regirterAttributeMapping(Name name, Name mappedName)
			throws QueryException {
		// A second registration of an equal name is rejected instead of overwriting the first
		// mapping.
		if (attrNameMap.containsKey(name)) {
			throw new QueryException("Mapping with name \"" + name + "\" is already registred.");
		}

		attrNameMap.put(name, mappedName);
	}

	public Name mapAttribute(Name attrName) throws QueryException {
		// Unmapped names come back unchanged, so the result is never null for a non-null argument.
		Name result = (Name) attrNameMap.get(attrName);
		return result == null ? attrName : result;
	}

	private class QueryParameterScope implements ParameterScope {
		private ParameterScope superScope;

		QueryParameterScope(ParameterScope aSuperScope) {
			this.superScope = aSuperScope;
		}

		public ParameterScope getSuperScope() {
			return this.superScope;
		}

		private Map<String, Object> paramValues = null;

		/**
		 * Stored values are never null, since setParam rejects them, so null here means absent
		 * from this scope and the search moves to the enclosing one; a null name finds nothing.
		 */
		public Object getParam(String paramName) throws QueryException {
			Object result = null;
			if (paramName != null) {
				result = this.paramValues == null ? null : this.paramValues
						.get(paramName);
				if ((result == null) && (this.superScope != null)) {
					result = this.superScope.getParam(paramName);
				}
			}
			return result;
		}

		public void setParam(String paramName, Object... paramValues)
				throws QueryException {
			// Rejects a missing array, an empty one, or one holding a single null; two or more
			// values pass even if some of them are null.
			if ((paramValues == null) || (paramValues.length == 0)
					|| ((paramValues.length == 1) && (paramValues[0] == null))) {
				throw new QueryException("Parameter value is null: paramName=\"" + paramName
						+ "\"");
			}
			// A name is validated against the tree only once the tree exists; before parsing, any
			// non-null name is accepted and is rechecked later by checkAllParamNames.
			checkParamName(paramName);

			if (this.paramValues == null) {
				this.paramValues = new LinkedHashMap();
			}
			// One value is stored as itself, several as the array: setParam("id", 5) stores 5,
			// setParam("ids", 1, 2, 3) stores the three-element array. Setting a name again
			// replaces its value but keeps its first insertion position.
			if (paramValues.length == 1)
				this.paramValues.put(paramName, paramValues[0]);
			else
				this.paramValues.put(paramName, paramValues);
		}

		public void checkParamName(String paramName) throws QueryException {
			if ((paramName == null)
					|| ((AbstractQuery.this.rootNode != null) && (!AbstractQuery.this.rootNode.containsParameter(paramName))))
				AbstractQuery.invalidParameterName(paramName);
		}

		/**
		 * Checks only this scope's own names, not those of enclosing scopes.
		 */
		public void checkAllParamNames() throws QueryException {
			if (this.paramValues != null)
				for (String paramName : this.paramValues.keySet())
					checkParamName(paramName);
		}

		/**
		 * Enclosing scopes are logged first, so outer parameters appear before inner ones, each
		 * value rendered through EPMLogHelper.
		 */
		public void log(EPMLogger logger, String pfx) {
			if (this.superScope != null) {
				this.superScope.log(logger, pfx);
			}
			if (this.paramValues != null) {
				for (Map.Entry p : this.paramValues.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(pfx).append((String) p.getKey()).append(" = ")
							.append(EPMLogHelper.toString(p.getValue(), 5));
					logger.debug(sb.toString());
				}
			}
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (this.superScope != null) {
				sb.append(this.superScope.toString());
			}
			if (this.paramValues != null) {
				for (Map.Entry p : this.paramValues.entrySet()) {
					sb.append((String) p.getKey()).append(" = ")
							.append(EPMLogHelper.toString(p.getValue()))
							.append('\n');
				}
			}
			return sb.toString();
		}
	}

	/**
	 * The root scope has no parent; every context starts from it.
	 */
	private QueryParameterScope queryParameterScope = new QueryParameterScope(
			null);

	protected ParameterScope getParameterScope() {
		return this.queryParameterScope;
	}

	public void setParam(String paramName, Object... paramValues)
			throws QueryException {
		getParameterScope().setParam(paramName, paramValues);
	}

	public Object getParam(String paramName) throws QueryException {
		return getParameterScope().getParam(paramName);
	}

	public void checkAllParamNames() throws QueryException {
		getParameterScope().checkAllParamNames();
	}

	static void invalidParameterName(String paramName) throws QueryException {
		throw new QueryException("Invalid parameter name: paramName=\"" + paramName + "\"");
	}

	public static void invalidParameterType(String paramName,
			String paramType, String expectedType) throws QueryException {
		throw new QueryException("Invalid parameter type: paramName=\"" + paramName
				+ "\", assignedType=\"" + paramType + "\", expectedType=\""
				+ expectedType + "\"");
	}

	public static void parameterIsNotAssigned(String paramName)
			throws QueryException {
		throw new QueryException("Parameter is not assigned: paramName=\"" + paramName
				+ "\"");
	}

	/**
	 * Default for new instances, overridden at class load by the wt.epm.query.cache property; each
	 * instance copies it when constructed and setUseCache changes only that copy.
	 */
	static boolean USE_CACHE = false;
	private boolean useCache = USE_CACHE;

	public boolean isUseCache() {
		return this.useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	private static final int MAX_ENTRIES = 100;
	private static Map<String, RootNode> queryCache;

	static {
		// If the local properties cannot be read, the default of false stays.
		try {
			USE_CACHE = WTProperties.getLocalProperties().getProperty(
					"wt.epm.query.cache", USE_CACHE);
		} catch (IOException ex) {
		}
		// LRU-style cache that drops the oldest entry beyond MAX_ENTRIES
		queryCache = new LinkedHashMap<String, RootNode>() {
			private static final long serialVersionUID = 1L;

			// The map keeps insertion order, not access order, so a get does not refresh an entry
			// and the 101st distinct query string evicts the first one stored.
			protected boolean removeEldestEntry(
					Map.Entry<String, RootNode> eldest) {
				return size() > MAX_ENTRIES;
			}
		};
	}

	/**
	 * The static map is shared by all queries, so every access to it locks on the map itself.
	 */
	protected void putToCache(String queryString, RootNode rootNode) {
		synchronized (queryCache) {
			queryCache.put(queryString, rootNode);
		}
	}

	protected RootNode getFromCache(String queryString) {
		synchronized (queryCache) {
			return (RootNode) queryCache.get(queryString);
		}
	}

	/**
	 * Package prefixes that findJavaClass tries, in order, when a name does not resolve as given.
	 */
	private List<String> packages = new ArrayList();

	public void addPackage(String aPackage) {
		this.packages.add(aPackage);
	}

	public void addPackages(Collection<String> aPackages) {
		this.packages.addAll(aPackages);
	}

	public void removePackage(String aPackage) {
		this.packages.remove(aPackage);
	}

	public void clearPackages() {
		this.packages.clear();
	}

	/**
	 * Tries the name as given, then each package prefix in the order added, returning the first
	 * class found or null: with packages a.b and c, Foo tries Foo, a.b.Foo, then c.Foo.
	 */
	public Class<?> findJavaClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			for (String aPackage : this.packages) {
				try {
					return Class.forName(aPackage + "." + className);
				} catch (ClassNotFoundException ex1) {
				}
			}
		}
		return null;
	}

	private static Class<?> classPrettyPLSQL = null;
	private static Method formatPrettyPLSQL = null;
	private static boolean initPrettyPLSQL = false;

	/**
	 * Resolves the formatter class and its format(String) method once; the flag is set in finally,
	 * so after a failure nothing is looked up again and formatting stays off.
	 */
	private static void initializePrettyPLSQL() {
		if (initPrettyPLSQL) {
			return;
		}
		Exception ex = null;
		try {
			classPrettyPLSQL = Class
					.forName("oracle.dbtools.formatter.PrettyPLSQL");
			formatPrettyPLSQL = classPrettyPLSQL.getMethod("format",
					String.class);
		} catch (ClassNotFoundException notFoundEx) {
			logger.warn("Class not found -- oracle.dbtools.formatter.PrettyPLSQL");
		} catch (NoSuchMethodException ex1) {
			ex = ex1;
		} catch (IllegalArgumentException ex1) {
			ex = ex1;
		} catch (SecurityException ex1) {
			ex = ex1;
		} finally {
			initPrettyPLSQL = true;
		}
		if (ex != null)
			logger.warn(
					"Unable to instantiate oracle.dbtools.formatter.PrettyPLSQL class or its format method",
					ex);
	}

	public static String formatSql(String sql) {
		initializePrettyPLSQL();
		Exception ex = null;
		try {
			if ((classPrettyPLSQL != null) && (formatPrettyPLSQL != null)) {
				// Each ? placeholder is swapped for a named marker before formatting and restored
				// afterwards: a = ? becomes a = :param, is formatted, then returns to a = ?.
				String paramSql = sql.replaceAll("\\?", ":param");
				Object pps = classPrettyPLSQL.newInstance();
				String formatted = (String) formatPrettyPLSQL.invoke(pps, paramSql);
				sql = formatted.replaceAll("\\:param", "?");
			}
		} catch (InstantiationException ex1) {
			ex = ex1;
		} catch (IllegalAccessException ex1) {
			ex = ex1;
		} catch (IllegalArgumentException ex1) {
			ex = ex1;
		} catch (InvocationTargetException ex1) {
			ex = ex1;
		} catch (SecurityException ex1) {
			ex = ex1;
		}
		// On a reflection failure the warning is logged and sql comes back as passed in, because
		// it is reassigned only after a successful format.
		if (ex != null)
			logger.warn(
					"Unable to invoke oracle.dbtools.formatter.PrettyPLSQL.format(String)",
					ex);
		return sql;
	}

	private static boolean isLogEnabled() {
		return logger.isDebugEnabled();
	}

	private static void logSql(String sql) {
		// The check sits here so formatting runs only when the debug output is actually written.
		if (logger.isDebugEnabled())
			logger.debug("[Query]\n" + formatSql(sql));
	}

	private static void log(String msg) {
		logger.debug("[Query] " + msg);
	}

	private static void internalError(String errMsg) throws QueryException {
		throw new QueryException("INTERNAL ERROR: " + errMsg);
	}

	public static void invalidSelectItemIndex(int idx) throws QueryException {
		throw new QueryException("Invalid select item index: " + idx);
	}

	/**
	 * Writes each line of the query text with the prefix, then the parameters of the root scope.
	 */
	public void log(EPMLogger logger, String pfx) {
		if (this.queryString != null) {
			for (String r : this.queryString.split("\n"))
				logger.debug(pfx + r);
		}
		if (this.queryParameterScope != null)
			this.queryParameterScope.log(logger, pfx);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.queryString != null) {
			sb.append(this.queryString);
		}
		// Parameters follow the text after a newline, and only when the root scope holds at least
		// one.
		if (this.queryParameterScope != null) {
			String ps = this.queryParameterScope.toString();
			if (!ps.isEmpty()) {
				sb.append('\n').append(ps);
			}
		}
		return sb.toString();
	}

	/**
	 * Scopes form a chain through getSuperScope; lookups walk outward, while writes and name
	 * checks act on one scope only.
	 */
	protected static abstract interface ParameterScope {
		public abstract ParameterScope getSuperScope();

		public abstract Object getParam(String paramName)
				throws QueryException;

		public abstract void setParam(String paramName,
				Object... paramValues) throws QueryException;

		public abstract void checkParamName(String paramName)
				throws QueryException;

		public abstract void checkAllParamNames() throws QueryException;

		public abstract void log(EPMLogger logger, String pfx);
	}
}
