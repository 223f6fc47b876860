package wt.fc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.pds.SQLDatabasePds;
import wt.pom.DatastoreException;
import wt.pom.PersistentObjectManager;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExternalTableExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.util.WTException;

public final class PageResults
{
	public static final String[] OID_NAMES = { "oid0", "oid1", "oid2", "oid3" };
	private static final String[] CLASSNAMES = { "classname0", "classname1", "classname2", "classname3" };
	private static final String TABLE = "PageResults";

	private PageResults()
	{
	}

	private static void createTable(SQLDatabasePds pds) throws WTException
	{
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SQLDatabasePds.quote(TABLE))
			.append(" (sessionid NUMERIC NOT NULL, roworder NUMERIC NOT NULL, grouporder NUMERIC");
		for (int k = 0; k < OID_NAMES.length; k++)
			ddl.append(", ").append(CLASSNAMES[k]).append(" VARCHAR(200), ").append(OID_NAMES[k]).append(" NUMERIC");
		try
		{
			pds.executeDDL(Collections.singletonList(ddl.append(')').toString()));
		}
		catch (SQLException e)
		{
			throw new DatastoreException(e);
		}
	}

	static void write(long session, List<Object> rows) throws WTException
	{
		WTConnection connection = PersistentObjectManager.getUserConnection();
		createTable(connection.getPds());
		StringBuilder columns = new StringBuilder("sessionid, roworder, grouporder");
		StringBuilder values = new StringBuilder("?, ?, ?");
		for (int k = 0; k < OID_NAMES.length; k++)
		{
			columns.append(", ").append(CLASSNAMES[k]).append(", ").append(OID_NAMES[k]);
			values.append(", ?, ?");
		}
		connection.getPds().executeUpdate(connection, "DELETE FROM " + SQLDatabasePds.quote(TABLE) + " WHERE NOT EXISTS (SELECT 1 FROM "
			+ SQLDatabasePds.quote(SQLDatabasePds.getTableName(PagingSession.class)) + " S WHERE S." + SQLDatabasePds.quote(SQLDatabasePds.getIdColumn())
			+ " = sessionid)", new ArrayList<Object>());
		String sql = "INSERT INTO " + SQLDatabasePds.quote(TABLE) + " (" + columns + ") VALUES (" + values + ')';
		for (int i = 0; i < rows.size(); i++)
		{
			Object[] items = (rows.get(i) instanceof Object[]) ? (Object[]) rows.get(i) : new Object[] { rows.get(i) };
			List<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(session));
			params.add(Long.valueOf(i + 1));
			params.add(Long.valueOf(i + 1));
			for (int k = 0; k < OID_NAMES.length; k++)
			{
				ObjectIdentifier oid = (k < items.length && items[k] instanceof Persistable) ? PersistenceHelper.getObjectIdentifier((Persistable) items[k]) : null;
				params.add((oid == null) ? null : oid.getClassname());
				params.add((oid == null) ? null : Long.valueOf(oid.getId()));
			}
			connection.getPds().executeUpdate(connection, sql, params);
		}
	}

	static List<Object> read(long session) throws WTException
	{
		createTable(PersistentObjectManager.getUserConnection().getPds());
		QuerySpec spec = new QuerySpec();
		spec.appendFrom(new ExternalTableExpression(TABLE));
		for (int k = 0; k < OID_NAMES.length; k++)
		{
			spec.appendSelect(new ClassAttribute(PageResults.class, CLASSNAMES[k]), false);
			spec.appendSelect(new ClassAttribute(PageResults.class, OID_NAMES[k]), false);
		}
		spec.appendWhere(new SearchCondition(new TableColumn(null, "sessionId"), SearchCondition.EQUAL, new ConstantExpression(Long.valueOf(session))));
		spec.appendOrderBy(new OrderBy(new ClassAttribute(PageResults.class, "rowOrder"), false));
		List<Object> rows = new ArrayList<Object>();
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();)
		{
			Object[] tuple = (Object[]) result.nextElement();
			List<Object> items = new ArrayList<Object>();
			for (int k = 0; k < OID_NAMES.length && tuple[2 * k] != null; k++)
				items.add(PersistenceServerHelper.manager.restore(ObjectIdentifier.newObjectIdentifier((String) tuple[2 * k], ((Number) tuple[2 * k + 1]).longValue())));
			rows.add((items.size() == 1) ? items.get(0) : items.toArray());
		}
		return rows;
	}
}
