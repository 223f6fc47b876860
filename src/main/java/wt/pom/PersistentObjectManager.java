package wt.pom;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.pds.PersistenceCloner;
import wt.pds.StatementParameter;
import wt.util.WTException;

public class PersistentObjectManager implements POMIfc {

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


	public void insert(WTCollection objects, Map createStampMap, Map modifyStampMap) throws WTException {
		WTConnection connection = getUserConnection();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			for (Iterator it = objects.persistableIterator(); it.hasNext();) {
				Persistable obj = (Persistable) it.next();
				PersistInfo info = obj.getPersistInfo();
				Timestamp created = (createStampMap != null && createStampMap.get(obj) != null) ? (Timestamp) createStampMap.get(obj) : now;
				Timestamp modified = (modifyStampMap != null && modifyStampMap.get(obj) != null) ? (Timestamp) modifyStampMap.get(obj) : now;
				info.setObjectIdentifier(ObjectIdentifier.newObjectIdentifier(obj.getClass(), nextId(connection)));
				info.setCreateStamp(created);
				info.setModifyStamp(modified);
				info.setUpdateStamp(now);
				info.setUpdateCount(1);
				StringBuilder columns = new StringBuilder();
				StringBuilder values = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				for (Object each : new PersistenceCloner(obj).getAttributeMap().entrySet()) {
					Map.Entry entry = (Map.Entry) each;
					if (entry.getValue() instanceof Class) {
						continue;
					}
					columns.append(params.isEmpty() ? "" : ", ").append(String.valueOf(entry.getKey()).replace('.', '_'));
					values.append(params.isEmpty() ? "?" : ", ?");
					params.add(entry.getValue());
				}
				String sql = "INSERT INTO " + obj.getClass().getSimpleName() + " (" + columns + ") VALUES (" + values + ")";
				try (PreparedStatement statement = connection.prepareStatement(sql)) {
					for (int i = 0; i < params.size(); i++) {
						statement.setObject(i + 1, params.get(i));
					}
					statement.executeUpdate();
				}
				info.makePersisted();
			}
		} catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
	}// insert()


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
		return executeCall(procedure, args, null, (outParam != null) ? Integer.valueOf(Types.ARRAY) : null);
	}// executeCall()


	private static long nextId(WTConnection connection) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT nextval('id_sequence')");
				ResultSet rs = statement.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}// nextId()

}// class PersistentObjectManager
