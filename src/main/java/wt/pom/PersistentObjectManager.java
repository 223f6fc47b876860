package wt.pom;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.pds.SQLDatabasePds;
import wt.pds.SQLPersistenceMap;
import wt.pds.StatementParameter;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class PersistentObjectManager implements POMIfc {
	private static final String RESOURCE = pomResource.class.getName();
	private static final String LOCK_NOT_AVAILABLE = "55P03";
	private static volatile boolean sequenceMade;

	public static PersistentObjectManager getPom() throws PersistenceException {
		MethodContext mctx = MethodContext.getContext(Thread.currentThread());
		if (mctx == null) {
			return null;
		}
		try {
			return (PersistentObjectManager) mctx.getPom();
		} catch (PersistenceException pe) {
			throw pe;
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}// getPom()


	public static WTConnection getUserConnection() throws PersistenceException {
		try {
			return (WTConnection) MethodContext.getContext().getConnection();
		} catch (PersistenceException pe) {
			throw pe;
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}// getUserConnection()


	public static TransactionManager getTransactionManager() throws PersistenceException {
		return getUserConnection().getTransactionMonitor().getTransactionManager();
	}// getTransactionManager()


	public boolean isTransactionActive() throws PersistenceException {
		return getTransactionManager().isTransactionActive();
	}// isTransactionActive()


	public void addTransactionListener(TransactionListener listener)
			throws PersistenceException {
		addTransactionListener(listener, Transaction.DEFAULT_LISTENER_ORDER);
	}// addTransactionListener()


	public void addTransactionListener(TransactionListener listener, int order)
			throws PersistenceException {
		getTransactionManager().addTransactionListener(listener, order);
	}// addTransactionListener()


	public void removeTransactionListener(TransactionListener listener)
			throws PersistenceException {
		getTransactionManager().removeTransactionListener(listener);
	}// removeTransactionListener()


	public void commitTransaction(int id) throws PersistenceException {
		getTransactionManager().commitTransaction(id);
	}// commitTransaction()


	public void rollbackTransaction(int id) throws PersistenceException {
		getTransactionManager().rollbackTransaction(id);
	}// rollbackTransaction()


	public Persistable query(ObjectIdentifier oid) throws WTException {
		Class objClass = oid.getReferencedClass();
		QuerySpec spec = new QuerySpec(objClass);
		spec.appendWhere(new SearchCondition(objClass, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL, Long.valueOf(oid.getId())), new int[] { 0 });
		WTConnection connection = getUserConnection();
		List<Object> rows = connection.getPds().query(connection, spec);
		return rows.isEmpty() ? null : (Persistable) rows.get(0);
	}

	public void insert(Persistable obj, Timestamp createStamp, Timestamp modifyStamp) throws WTException {
		Map<Object, Object> createStampMap = new IdentityHashMap<Object, Object>();
		Map<Object, Object> modifyStampMap = new IdentityHashMap<Object, Object>();
		createStampMap.put(obj, createStamp);
		modifyStampMap.put(obj, modifyStamp);
		WTArrayList objects = new WTArrayList();
		objects.add(obj);
		insert(objects, createStampMap, modifyStampMap);
	}

	public void insert(WTCollection objects, Map createStampMap, Map modifyStampMap) throws WTException {
		WTConnection connection = getUserConnection();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			for (Iterator it = objects.persistableIterator(); it.hasNext();) {
				Persistable obj = (Persistable) it.next();
				PersistInfo info = obj.getPersistInfo();
				if (info == null) {
					info = PersistInfo.newPersistInfo();
					obj.setPersistInfo(info);
				} else if (info.isPersisted()) {
					throw new PersistenceException(RESOURCE, "3", new Object[] { obj });
				}
				Timestamp created = (createStampMap != null && createStampMap.get(obj) != null) ? (Timestamp) createStampMap.get(obj) : now;
				Timestamp modified = (modifyStampMap != null && modifyStampMap.get(obj) != null) ? (Timestamp) modifyStampMap.get(obj) : now;
				info.setObjectIdentifier(ObjectIdentifier.newObjectIdentifier(obj.getClass(), nextId(connection)));
				info.setCreateStamp(created);
				info.setModifyStamp(modified);
				info.setUpdateStamp(now);
				info.setUpdateCount(1);
				SQLPersistenceMap row = new SQLPersistenceMap(obj);
				String table = SQLDatabasePds.getTableName(obj.getClass());
				connection.getPds().ensureTable(connection, table, row);
				StringBuilder columns = new StringBuilder();
				StringBuilder values = new StringBuilder();
				for (String column : row.getValues().keySet()) {
					columns.append(values.length() == 0 ? "" : ", ").append(SQLDatabasePds.quote(column));
					values.append(values.length() == 0 ? "?" : ", ?");
				}
				connection.getPds().executeUpdate(connection, "INSERT INTO " + SQLDatabasePds.quote(table) + " (" + columns + ") VALUES (" + values + ")",
						new ArrayList<Object>(row.getValues().values()));
				info.makePersisted();
			}
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// insert()


	public void update(WTCollection objects, boolean changeModifyStamp) throws WTException {
		WTConnection connection = getUserConnection();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			for (Iterator it = objects.persistableIterator(); it.hasNext();) {
				updateRow(connection, (Persistable) it.next(), now, changeModifyStamp, null);
			}
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// update()


	public void update(Persistable obj, String attribute) throws WTException {
		WTConnection connection = getUserConnection();
		try {
			updateRow(connection, obj, new Timestamp(System.currentTimeMillis()), false, attribute);
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// update()


	private void updateRow(WTConnection connection, Persistable obj, Timestamp now, boolean changeModifyStamp, String attribute)
			throws WTException, SQLException {
		PersistInfo info = obj.getPersistInfo();
		if (info == null || !info.isPersisted()) {
			throw new PersistenceException(RESOURCE, "4", new Object[] { obj });
		}
		int updateCount = info.getUpdateCount();
		info.setUpdateCount(updateCount + 1);
		info.setUpdateStamp(now);
		if (changeModifyStamp) {
			info.setModifyStamp(now);
		}
		SQLPersistenceMap row = new SQLPersistenceMap(obj);
		String table = SQLDatabasePds.getTableName(obj.getClass());
		if (attribute == null) {
			connection.getPds().ensureTable(connection, table, row);
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(SQLDatabasePds.quote(table)).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> each : row.getValues().entrySet()) {
			String name = each.getKey();
			String path = row.getPath(name);
			if (attribute == null || path.equals(attribute) || path.startsWith(attribute + ".") || path.startsWith("thePersistInfo.update")) {
				sql.append(params.isEmpty() ? "" : ", ").append(SQLDatabasePds.quote(name)).append(" = ?");
				params.add(each.getValue());
			}
		}
		sql.append(" WHERE ").append(SQLDatabasePds.quote(SQLDatabasePds.getIdColumn())).append(" = ? AND ")
				.append(SQLDatabasePds.quote(SQLPersistenceMap.columnName("thePersistInfo.updateCount"))).append(" = ?");
		params.add(Long.valueOf(info.getObjectIdentifier().getId()));
		params.add(Integer.valueOf(updateCount));
		int rows;
		try {
			rows = connection.getPds().executeUpdate(connection, sql.toString(), params);
		} catch (WTException e) {
			info.setUpdateCount(updateCount);
			throw e;
		}
		if (rows != 1) {
			info.setUpdateCount(updateCount);
			throw new ObjectIsStaleException(RESOURCE, "5", new Object[] { obj, info.getObjectIdentifier() });
		}
	}


	public void remove(WTCollection objects) throws WTException {
		WTConnection connection = getUserConnection();
		for (Iterator it = objects.persistableIterator(); it.hasNext();) {
			Persistable obj = (Persistable) it.next();
			PersistInfo info = obj.getPersistInfo();
			if (info == null || !info.isPersisted()) {
				throw new PersistenceException(RESOURCE, "4", new Object[] { obj });
			}
			List<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(info.getObjectIdentifier().getId()));
			String sql = "DELETE FROM " + SQLDatabasePds.quote(SQLDatabasePds.getTableName(obj.getClass())) + " WHERE "
					+ SQLDatabasePds.quote(SQLDatabasePds.getIdColumn()) + " = ?";
			if (connection.getPds().executeUpdate(connection, sql, params) != 1) {
				throw new ObjectIsStaleException(RESOURCE, "16", new Object[] { obj, info.getObjectIdentifier() });
			}
			info.makeDeleted();
		}
	}// remove()


	public Object executeCall(String procedure, Object[] args, int[] sqlTypes, Integer returnType) throws WTException {
		WTConnection connection = getUserConnection();
		int offset = (returnType != null) ? 1 : 0;
		StringBuilder sql = new StringBuilder((returnType != null) ? "{? = call " : "{call ").append(procedure).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");
		try (CallableStatement statement = connection.getConnection().prepareCall(sql.toString())) {
			if (returnType != null) {
				statement.registerOutParameter(1, returnType.intValue());
			}
			for (int i = 0; args != null && i < args.length; i++) {
				if (sqlTypes != null && args[i] == null) {
					statement.setNull(i + 1 + offset, sqlTypes[i]);
				} else if (sqlTypes != null) {
					statement.setObject(i + 1 + offset, args[i], sqlTypes[i]);
				} else {
					statement.setObject(i + 1 + offset, args[i]);
				}
			}
			statement.execute();
			return (returnType != null) ? statement.getObject(1) : null;
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// executeCall()


	public Object executeCall(String procedure, StatementParameter[] params, StatementParameter outParam) throws WTException {
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Object value = (params[i] != null) ? params[i].getValue() : null;
			if (value instanceof Object[]) {
				Object[] elements = (Object[]) value;
				String[] flat = new String[elements.length];
				for (int j = 0; j < elements.length; j++) {
					flat[j] = (elements[j] instanceof Object[]) ? String.join(":", Arrays.stream((Object[]) elements[j]).map(String::valueOf).toArray(String[]::new)) : String.valueOf(elements[j]);
				}
				try {
					value = getUserConnection().getConnection().createArrayOf("varchar", flat);
				} catch (SQLException e) {
					throw new PersistenceException(e);
				}
			}
			args[i] = value;
		}
		Object result = executeCall(procedure, args, null, (outParam != null) ? Integer.valueOf(Types.ARRAY) : null);
		try {
			return (result instanceof java.sql.Array) ? ((java.sql.Array) result).getArray() : result;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}// executeCall()


	public static long newId() throws WTException {
		WTConnection connection = getUserConnection();
		try {
			return nextId(connection);
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// newId()


	public static void forceFreeUserConnection() {
		MethodContext context = MethodContext.getContext(Thread.currentThread());
		if (context != null) {
			context.freeConnection();
		}
	}// forceFreeUserConnection()


	public void lock(Persistable obj) throws WTException {
		WTConnection connection = getUserConnection();
		try {
			lockRow(connection, obj);
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// lock()


	public void lock(Persistable obj, int timeout, int attempts) throws WTException {
		WTConnection connection = getUserConnection();
		try {
			String previous;
			try (PreparedStatement statement = connection.prepareStatement("SELECT current_setting('lock_timeout'), set_config('lock_timeout', ?, true)")) {
				statement.setString(1, String.valueOf(Math.max(timeout, 1) * 1000L));
				try (ResultSet rs = statement.executeQuery()) {
					rs.next();
					previous = rs.getString(1);
				}
			}
			for (int attempt = 1;; attempt++) {
				Savepoint savepoint = connection.getConnection().getAutoCommit() ? null : connection.getConnection().setSavepoint();
				try {
					lockRow(connection, obj);
					if (savepoint != null) {
						connection.getConnection().releaseSavepoint(savepoint);
					}
					break;
				} catch (SQLException e) {
					if (savepoint == null || attempt >= attempts || !LOCK_NOT_AVAILABLE.equals(e.getSQLState())) {
						if (savepoint != null) {
							connection.getConnection().rollback(savepoint);
							restoreLockTimeout(connection, previous);
						}
						throw e;
					}
					connection.getConnection().rollback(savepoint);
				} catch (WTException e) {
					restoreLockTimeout(connection, previous);
					throw e;
				}
			}
			restoreLockTimeout(connection, previous);
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// lock()


	private static void restoreLockTimeout(WTConnection connection, String previous) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT set_config('lock_timeout', ?, true)")) {
			statement.setString(1, previous);
			statement.executeQuery().close();
		}
	}


	private static void lockRow(WTConnection connection, Persistable obj) throws SQLException, WTException {
		PersistInfo info = obj.getPersistInfo();
		if (info == null || !info.isPersisted()) {
			throw new PersistenceException(RESOURCE, "4", new Object[] { obj });
		}
		List<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(info.getObjectIdentifier().getId()));
		String sql = "SELECT 1 FROM " + SQLDatabasePds.quote(SQLDatabasePds.getTableName(obj.getClass())) + " WHERE "
				+ SQLDatabasePds.quote(SQLDatabasePds.getIdColumn()) + " = ? FOR UPDATE";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			SQLDatabasePds.bind(statement, params);
			try (ResultSet rs = statement.executeQuery()) {
				if (!rs.next()) {
					throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", "32", info.getObjectIdentifier());
				}
			}
		}
	}// lockRow()


	private static long nextId(WTConnection connection) throws SQLException {
		if (!sequenceMade) {
			connection.getPds().executeDDL(Collections.singletonList("CREATE SEQUENCE IF NOT EXISTS id_sequence"));
			sequenceMade = true;
		}
		try (PreparedStatement statement = connection.prepareStatement("SELECT nextval('id_sequence')");
				ResultSet rs = statement.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}// nextId()

}// class PersistentObjectManager
