package wt.pds;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import wt.dataservice.DSProperties;

public class StandardDataSource implements DataSource
{
	public StandardDataSource()
	{
		String driver = DSProperties.JDBC_DRIVER;
		if (driver != null && driver.length() > 0)
		{
			try
			{
				Class.forName(driver);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException("JDBC driver not found: " + driver, e);
			}
		}
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return getConnection(DSProperties.DB_USER, DSProperties.DB_PASSWORD);
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException
	{
		return DriverManager.getConnection(DSProperties.JDBC_URL, user, password);
	}

	@Override
	public PrintWriter getLogWriter()
	{
		return DriverManager.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out)
	{
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds)
	{
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout()
	{
		return DriverManager.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> iface)
	{
		return iface.isInstance(this);
	}
}
