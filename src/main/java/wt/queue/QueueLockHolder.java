package wt.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import wt.fc.PersistenceHelper;
import wt.pds.SQLDatabasePds;
import wt.pom.DataServicesRegistry;
import wt.util.WTException;

final class QueueLockHolder
{
	private final Connection connection;

	private QueueLockHolder(Connection connection)
	{
		this.connection = connection;
	}

	static QueueLockHolder attain(WtQueue queue, boolean wait) throws WTException, SQLException
	{
		String sql = "SELECT 1 FROM " + SQLDatabasePds.quote(SQLDatabasePds.getTableName(queue.getClass())) + " WHERE "
			+ SQLDatabasePds.quote(SQLDatabasePds.getIdColumn()) + " = ? FOR UPDATE" + (wait ? "" : " NOWAIT");
		Connection connection = DataServicesRegistry.getDefault().getPdsFor(DataServicesRegistry.DEFAULT).getDataSource().getConnection();
		boolean held = false;
		try
		{
			connection.setAutoCommit(false);
			try (PreparedStatement statement = connection.prepareStatement(sql))
			{
				statement.setLong(1, PersistenceHelper.getObjectIdentifier(queue).getId());
				try (ResultSet rs = statement.executeQuery())
				{
					held = rs.next();
				}
			}
			catch (SQLException e)
			{
				if (wait)
					throw e;
			}
			return held ? new QueueLockHolder(connection) : null;
		}
		finally
		{
			if (!held)
				connection.close();
		}
	}

	void release() throws SQLException
	{
		try
		{
			connection.rollback();
		}
		finally
		{
			connection.close();
		}
	}
}
