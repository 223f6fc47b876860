package wt.pom;

public interface TransactionListener
{
	void notifyCommit();

	void notifyRollback();
}
