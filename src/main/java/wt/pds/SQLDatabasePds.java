package wt.pds;

import java.sql.SQLException;

import javax.sql.DataSource;

import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTException;

public class SQLDatabasePds {
	private static final String RESOURCE = "wt.pom.pomResource";
	private final DataSource dataSource = new StandardDataSource();

	public DataSource getDataSource() {
		return dataSource;
	}

	@SuppressWarnings("unchecked")
	public <T extends WTException> T handleException(WTConnection connection, SQLException sqle) {
		boolean lost;
		try {
			lost = connection.getConnection().isClosed();
		} catch (SQLException e) {
			lost = true;
		}
		return (T) new DatastoreException(sqle, RESOURCE, lost ? "101" : "1", null);
	}
}
