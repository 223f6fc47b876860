/*
 * Defines what a query processor may use during one execution: the parsed tree, authorization and
 * mark-for-delete flags, attribute-name mapping, class lookup, a stack of parameter scopes,
 * per-object attribute maps, and logging and error helpers.
 */
package wt.epm.query;

import java.util.Map;

import javax.naming.Name;

import wt.epm.query.parser.ast.RootNode;

public abstract interface QueryProcessorContext {
	/**
	 * Object key under which a processor stores its result attributes; AbstractQuery.execute reads
	 * that map after the run and exposes it through getResultAttribute.
	 */
	public static final String RESULT_ATTRIBUTES = "RESULT";

	public abstract RootNode getRootNode();

	public abstract boolean isUseAuthorization();

	public abstract void setUseAuthorization(boolean useAuthorization);

	public abstract boolean isBypassMarkForDelete();

	public abstract void setBypassMarkForDelete(boolean bypassMarkForDelete);

	public abstract Name mapAttribute(Name attrName) throws QueryException;

	public abstract Class<?> findJavaClass(String className);

	/**
	 * Each push must be matched by a pop; parameters set in between shadow outer ones of the same
	 * name.
	 */
	public abstract void pushParameterScope();

	public abstract void popParameterScope();

	public abstract Object getParam(String paramName) throws QueryException;

	public abstract void setParam(String paramName, Object paramValue)
			throws QueryException;

	public abstract Map<Object, Object> getAttributes(Object objectKey);

	public abstract Object getAttribute(Object objectKey, Object attributeKey);

	public abstract void setAttribute(Object objectKey, Object attributeKey,
			Object attributeValue);

	public abstract boolean isLogEnabled();

	public abstract void logSql(String sql);

	public abstract void log(String msg);

	public abstract void internalError(String errMsg)
			throws QueryException;
}
