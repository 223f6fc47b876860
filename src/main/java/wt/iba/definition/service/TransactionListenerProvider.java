package wt.iba.definition.service;

import wt.pom.TransactionListener;

public interface TransactionListenerProvider {

	TransactionListener getTransactionListener(String event);
}
