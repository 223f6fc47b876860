package wt.log4j.jmx;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class ConnectionWrapper implements Connection
{
	protected final Connection connection;

	public ConnectionWrapper(Connection connection)
	{
		this.connection = connection;
	}

	public <T> T unwrap(Class<T> a0) throws SQLException
	{
		return connection.unwrap(a0);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return connection.getAutoCommit();
	}

	public boolean isClosed() throws SQLException
	{
		return connection.isClosed();
	}

	public boolean isReadOnly() throws SQLException
	{
		return connection.isReadOnly();
	}

	public boolean isValid(int a0) throws SQLException
	{
		return connection.isValid(a0);
	}

	public boolean isWrapperFor(Class<?> a0) throws SQLException
	{
		return connection.isWrapperFor(a0);
	}

	public int getHoldability() throws SQLException
	{
		return connection.getHoldability();
	}

	public int getNetworkTimeout() throws SQLException
	{
		return connection.getNetworkTimeout();
	}

	public int getTransactionIsolation() throws SQLException
	{
		return connection.getTransactionIsolation();
	}

	public String getCatalog() throws SQLException
	{
		return connection.getCatalog();
	}

	public String getClientInfo(String a0) throws SQLException
	{
		return connection.getClientInfo(a0);
	}

	public String getSchema() throws SQLException
	{
		return connection.getSchema();
	}

	public String nativeSQL(String a0) throws SQLException
	{
		return connection.nativeSQL(a0);
	}

	public Array createArrayOf(String a0, Object[] a1) throws SQLException
	{
		return connection.createArrayOf(a0, a1);
	}

	public Blob createBlob() throws SQLException
	{
		return connection.createBlob();
	}

	public CallableStatement prepareCall(String a0) throws SQLException
	{
		return connection.prepareCall(a0);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException
	{
		return connection.prepareCall(a0, a1, a2);
	}

	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException
	{
		return connection.prepareCall(a0, a1, a2, a3);
	}

	public Clob createClob() throws SQLException
	{
		return connection.createClob();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return connection.getMetaData();
	}

	public NClob createNClob() throws SQLException
	{
		return connection.createNClob();
	}

	public PreparedStatement prepareStatement(String a0) throws SQLException
	{
		return connection.prepareStatement(a0);
	}

	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException
	{
		return connection.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException
	{
		return connection.prepareStatement(a0, a1, a2);
	}

	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException
	{
		return connection.prepareStatement(a0, a1, a2, a3);
	}

	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException
	{
		return connection.prepareStatement(a0, a1);
	}

	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException
	{
		return connection.prepareStatement(a0, a1);
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return connection.getWarnings();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return connection.createSQLXML();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint(String a0) throws SQLException
	{
		return connection.setSavepoint(a0);
	}

	public Statement createStatement() throws SQLException
	{
		return connection.createStatement();
	}

	public Statement createStatement(int a0, int a1) throws SQLException
	{
		return connection.createStatement(a0, a1);
	}

	public Statement createStatement(int a0, int a1, int a2) throws SQLException
	{
		return connection.createStatement(a0, a1, a2);
	}

	public Struct createStruct(String a0, Object[] a1) throws SQLException
	{
		return connection.createStruct(a0, a1);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return connection.getTypeMap();
	}

	public Properties getClientInfo() throws SQLException
	{
		return connection.getClientInfo();
	}

	public void abort(Executor a0) throws SQLException
	{
		connection.abort(a0);
	}

	public void clearWarnings() throws SQLException
	{
		connection.clearWarnings();
	}

	public void close() throws SQLException
	{
		connection.close();
	}

	public void commit() throws SQLException
	{
		connection.commit();
	}

	public void releaseSavepoint(Savepoint a0) throws SQLException
	{
		connection.releaseSavepoint(a0);
	}

	public void rollback() throws SQLException
	{
		connection.rollback();
	}

	public void rollback(Savepoint a0) throws SQLException
	{
		connection.rollback(a0);
	}

	public void setAutoCommit(boolean a0) throws SQLException
	{
		connection.setAutoCommit(a0);
	}

	public void setCatalog(String a0) throws SQLException
	{
		connection.setCatalog(a0);
	}

	public void setClientInfo(String a0, String a1) throws SQLClientInfoException
	{
		connection.setClientInfo(a0, a1);
	}

	public void setClientInfo(Properties a0) throws SQLClientInfoException
	{
		connection.setClientInfo(a0);
	}

	public void setHoldability(int a0) throws SQLException
	{
		connection.setHoldability(a0);
	}

	public void setNetworkTimeout(Executor a0, int a1) throws SQLException
	{
		connection.setNetworkTimeout(a0, a1);
	}

	public void setReadOnly(boolean a0) throws SQLException
	{
		connection.setReadOnly(a0);
	}

	public void setSchema(String a0) throws SQLException
	{
		connection.setSchema(a0);
	}

	public void setTransactionIsolation(int a0) throws SQLException
	{
		connection.setTransactionIsolation(a0);
	}

	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException
	{
		connection.setTypeMap(a0);
	}
}
