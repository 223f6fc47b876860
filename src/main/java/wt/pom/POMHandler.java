package wt.pom;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import wt.dataservice.DSProperties;
import wt.log4j.LogR;
import wt.method.POMHandlerIfc;

public class POMHandler implements POMHandlerIfc {
	private static final Logger LOGGER = LogR.getLogger("wt.pom.connection");
	private static final String RESOURCE = pomResource.class.getName();
	private static final PersistentObjectManager POM = new PersistentObjectManager();

	private final LinkedList<WTConnection> free = new LinkedList<WTConnection>();
	private int total = 0;

	public POMIfc getPom() {
		return POM;
	}// getPom()


	public WTConnection getConnection() throws Exception {
		long start = System.nanoTime();
		WTConnection conn = null;
		synchronized (this) {
			while (free.isEmpty() && total >= DBProperties.MAX_DB_CONNECTIONS) {
				wait();
			}
			conn = free.poll();
			if (conn == null) {
				total++;
			}
		}
		if (conn == null) {
			try {
				conn = new WTConnection(open(), false);
			} catch (Exception e) {
				synchronized (this) {
					total--;
					notifyAll();
				}
				throw e;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("opened connection " + conn + " total=" + total);
			}
		}
		conn.getInfo().addAcquisitionTime(System.nanoTime() - start);
		return conn;
	}// getConnection()


	public void freeConnection(WTConnection conn) {
		boolean usable;
		try {
			if (conn.getTransactionMonitor().getTransactionManager().isTransactionActive()) {
				LOGGER.warn("rolling back transaction left open on freed connection " + conn);
				conn.getTransactionMonitor().getTransactionManager().getContext().clear();
				conn.rollback();
				conn.setAutoCommit(true);
			}
			usable = !conn.getConnection().isClosed();
		} catch (SQLException sqle) {
			LOGGER.warn("discarding connection " + conn, sqle);
			usable = false;
		}
		synchronized (this) {
			if (usable) {
				free.add(conn);
			} else {
				total--;
				try {
					conn.getConnection().close();
				} catch (SQLException ignore) {}
			}
			notifyAll();
		}
	}// freeConnection()


	public synchronized int getTotalConnections() {
		return total;
	}// getTotalConnections()


	private static Connection open() throws PersistenceException {
		try {
			if (DSProperties.JDBC_DRIVER != null && DSProperties.JDBC_DRIVER.length() > 0) {
				Class.forName(DSProperties.JDBC_DRIVER);
			}
			return DriverManager.getConnection(DSProperties.JDBC_URL, DSProperties.DB_USER,
				DSProperties.DB_PASSWORD);
		} catch (ClassNotFoundException cnfe) {
			throw new PersistenceException(cnfe, RESOURCE, pomResource.JDBC_UNSUPPORTED, new Object[] {DSProperties.JDBC_DRIVER});
		} catch (SQLException sqle) {
			throw new PersistenceException(sqle, RESOURCE, pomResource.CONNECTION_LOST, null);
		}
	}// open()

}// class POMHandler
