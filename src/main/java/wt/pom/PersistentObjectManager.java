package wt.pom;

import wt.method.MethodContext;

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

}// class PersistentObjectManager
