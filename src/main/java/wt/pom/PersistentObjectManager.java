package wt.pom;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.method.MethodContext;
import wt.pds.PersistenceCloner;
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


	private static long nextId(WTConnection connection) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT nextval('id_sequence')");
				ResultSet rs = statement.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}// nextId()

}// class PersistentObjectManager
