package wt.fc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import wt.pds.SQLDatabasePds;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;
import wt.util.WTException;

public class SequencePool
{
	private static final int POOL_SIZE = 20;

	private final String sequence;
	private final Deque<Long> values = new ArrayDeque<Long>();
	private boolean created;

	public SequencePool(Class sequenceClass)
	{
		sequence = SQLDatabasePds.getTableName(sequenceClass);
	}

	public synchronized long next() throws WTException
	{
		if (values.isEmpty())
			fill();
		return values.removeFirst().longValue();
	}

	private void fill() throws WTException
	{
		WTConnection connection = PersistentObjectManager.getUserConnection();
		try
		{
			if (!created)
			{
				connection.getPds().executeDDL(Collections.singletonList("CREATE SEQUENCE IF NOT EXISTS " + SQLDatabasePds.quote(sequence)));
				created = true;
			}
			try (PreparedStatement statement = connection.prepareStatement("SELECT nextval(CAST(? AS regclass)) FROM generate_series(1, ?)"))
			{
				statement.setString(1, SQLDatabasePds.quote(sequence));
				statement.setInt(2, POOL_SIZE);
				try (ResultSet rs = statement.executeQuery())
				{
					while (rs.next())
						values.addLast(Long.valueOf(rs.getLong(1)));
				}
			}
		}
		catch (SQLException e)
		{
			throw connection.getPds().handleException(connection, e);
		}
	}
}
