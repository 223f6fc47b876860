package wt.pom;

import java.io.IOException;
import java.util.Properties;

import wt.dataservice.DSProperties;

public final class DBProperties extends Properties
{
	static final long serialVersionUID = 1;

	public static final int MAX_DB_CONNECTIONS;
	public static final int MIN_DB_CONNECTIONS;
	public static final int DB_CONNECTION_HARD_LIMIT;
	public static final String DB_SCHEMA_USER = DSProperties.DB_SCHEMA_USER;
	public static final int LOB_CHUNK_SIZE;
	public static final int QUERY_BIND_LIMIT;
	public static final int IN_CLAUSE_BIND_LIMIT;
	public static final boolean TRACE_TIMING_ENABLED;
	public static final int BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD;
	public static final boolean BATCH_SPEC_USE_COLUMN_LIST;
	public static final boolean BATCH_SPEC_USE_TABLE_TYPE;
	public static final int PAGING_FETCH_LIMIT;
	public static final int PAGING_FETCH_SLEEP_INTERVAL;
	public static final boolean IN_CLAUSE_USE_BIND_OPTIMIZATION;
	public static final boolean BATCH_RETRY_ENABLE;
	public static final int PAGING_SESSION_CLEANUP_TIME;
	public static final int PAGING_QUEUE_INVOKE_TIME;

	private static final DBProperties PROPERTIES;

	static
	{
		Properties props;
		try
		{
			props = DSProperties.getProperties(true);
		}
		catch (Exception e)
		{
			try
			{
				props = DSProperties.getProperties(false);
			}
			catch (Exception e2)
			{
				props = new Properties();
			}
		}
		PROPERTIES = new DBProperties(props);
		MAX_DB_CONNECTIONS = getInt(props, "wt.pom.maxDbConnections", 15);
		MIN_DB_CONNECTIONS = Math.min(getInt(props, "wt.pom.minDbConnections", 5), MAX_DB_CONNECTIONS);
		DB_CONNECTION_HARD_LIMIT = getInt(props, "wt.pom.dbConnectionHardLimit", 0);
		LOB_CHUNK_SIZE = getInt(props, "wt.pom.lobChunkSize", 32000);
		QUERY_BIND_LIMIT = getInt(props, "wt.pom.queryBindLimit", 1000);
		IN_CLAUSE_BIND_LIMIT = getInt(props, "wt.pom.inClauseBindLimit", 1000);
		TRACE_TIMING_ENABLED = Boolean.parseBoolean(props.getProperty("wt.pom.traceTiming.enable", "false").trim());
		BATCH_SPEC_TABLE_EXPRESSION_THRESHOLD = getInt(props, "wt.pom.batchSpecTableExpressionThreshold", QUERY_BIND_LIMIT);
		BATCH_SPEC_USE_COLUMN_LIST = Boolean.parseBoolean(props.getProperty("wt.pom.batchSpecUseColumnList", "false").trim());
		BATCH_SPEC_USE_TABLE_TYPE = Boolean.parseBoolean(props.getProperty("wt.pom.batchSpecUseTableType", "false").trim());
		PAGING_FETCH_LIMIT = getInt(props, "wt.pom.pagingFetchLimit", 10);
		PAGING_FETCH_SLEEP_INTERVAL = getInt(props, "wt.pom.pagingFetchSleepInterval", 500);
		PAGING_SESSION_CLEANUP_TIME = getInt(props, "wt.pom.pagingSessionCleanupTime", 3600);
		PAGING_QUEUE_INVOKE_TIME = getInt(props, "wt.pom.pagingQueueInvokeTime", 3600);
		BATCH_RETRY_ENABLE = Boolean.parseBoolean(props.getProperty("wt.pom.batchRetry.enable", "true").trim());
		IN_CLAUSE_USE_BIND_OPTIMIZATION = Boolean.parseBoolean(props.getProperty("wt.pom.inClauseUseBindOptimization", "true").trim());
	}

	private DBProperties(Properties defaults)
	{
		super(defaults);
	}

	public static DBProperties getDBProperties() throws IOException
	{
		return PROPERTIES;
	}

	private static int getInt(Properties props, String key, int defaultValue)
	{
		String value = props.getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
