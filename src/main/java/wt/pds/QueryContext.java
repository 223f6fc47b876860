package wt.pds;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.pom.DatastoreException;
import wt.util.WTException;

public final class QueryContext
{
	private static final Map<Thread, Statement> RUNNING_STATEMENTS = new ConcurrentHashMap<Thread, Statement>();

	private QueryContext()
	{
	}

	public static void begin(Statement statement)
	{
		RUNNING_STATEMENTS.put(Thread.currentThread(), statement);
	}

	public static void end()
	{
		RUNNING_STATEMENTS.remove(Thread.currentThread());
	}

	public static boolean isActive(Connection connection)
	{
		for (Statement statement : RUNNING_STATEMENTS.values())
		{
			try
			{
				if (statement.getConnection() == connection)
					return true;
			}
			catch (SQLException e)
			{
			}
		}
		return false;
	}

	public static void cancel(Thread thread) throws WTException
	{
		Statement statement = RUNNING_STATEMENTS.get(thread);
		if (statement == null)
			return;
		try
		{
			statement.cancel();
		}
		catch (SQLException e)
		{
			throw new DatastoreException(e);
		}
	}
}
