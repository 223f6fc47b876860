package wt.pom;

import wt.util.WTException;

public interface TransactionCommitListener extends TransactionListener {
	void finishTransaction() throws WTException;

	void beforeCompletion() throws WTException;
}
