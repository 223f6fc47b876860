package wt.pom;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.jmx.ConnectionInfo;
import wt.method.MethodContextId;
import wt.pds.QueryContext;
import wt.pds.SQLDatabasePds;

public class WTConnection
{
	private final Connection connection;
	private final ConnectionInfo info = new ConnectionInfo();
	private final boolean shared;
	private final TransactionMonitor monitor;
	private final SQLDatabasePds pds = new SQLDatabasePds();
	private final Set<MethodContextId> owners = ConcurrentHashMap.newKeySet();
	private volatile TransactionMonitor sharedMonitor;

	public WTConnection(Connection connection, boolean shared)
	{
		this.connection = connection;
		this.shared = shared;
		this.monitor = new TransactionMonitor(this, false);
	}

	public TransactionMonitor getTransactionMonitor()
	{
		TransactionMonitor shared = sharedMonitor;
		return (shared != null) ? shared : monitor;
	}

	public void makeThreadSafe(TransactionMonitor sharedMonitor)
	{
		sharedMonitor.bind(monitor.getTransactionManager());
		this.sharedMonitor = sharedMonitor;
	}

	public void removeThreadSafe()
	{
		sharedMonitor = null;
		owners.clear();
	}

	public void addOwner(MethodContextId owner)
	{
		owners.add(owner);
	}

	public void removeOwner(MethodContextId owner)
	{
		owners.remove(owner);
	}

	public SQLDatabasePds getPds()
	{
		return pds;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public ConnectionInfo getInfo()
	{
		return info;
	}

	public boolean isShared()
	{
		return shared;
	}

	public boolean isActive()
	{
		return QueryContext.isActive(connection) || isTransactionActive();
	}

	public boolean isTransactionActive()
	{
		try
		{
			return !connection.isClosed() && !connection.getAutoCommit();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public void release()
	{
		if (!isTransactionActive())
			PersistentObjectManager.forceFreeUserConnection();
	}

	public boolean getAutoCommit() throws SQLException
	{
		return connection.getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		connection.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException
	{
		connection.commit();
	}

	public void rollback() throws SQLException
	{
		connection.rollback();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		long start = System.nanoTime();
		try
		{
			return connection.prepareStatement(sql);
		}
		finally
		{
			info.addJdbcCall(System.nanoTime() - start);
		}
	}
}
