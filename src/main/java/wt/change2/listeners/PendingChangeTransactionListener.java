package wt.change2.listeners;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.util.WTException;

public class PendingChangeTransactionListener implements TransactionListener
{
	private static final Logger logger = LogR.getLogger(PendingChangeTransactionListener.class.getName());

	private final WTHashSet pendingChangeItems = new WTHashSet();

	public void addPendingChangeItems(WTCollection changeItems)
	{
		pendingChangeItems.addAll(changeItems);
	}

	public WTCollection getPendingChangeItems()
	{
		return pendingChangeItems;
	}

	@Override
	public void notifyCommit()
	{
		if (logger.isDebugEnabled())
			logger.debug("Pending change items committed: " + pendingChangeItems);
		release();
	}

	@Override
	public void notifyRollback()
	{
		release();
	}

	private void release()
	{
		pendingChangeItems.clear();
		try
		{
			Transaction.getSharedMap().remove(PendingChangeTransactionListener.class.getName());
		}
		catch (WTException e)
		{
			logger.error(e.getLocalizedMessage(), e);
		}
	}
}
