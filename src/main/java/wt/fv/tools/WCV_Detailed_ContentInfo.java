package wt.fv.tools;

import wt.content.ApplicationData;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fv.RevaultingSession;
import wt.fv.StoredItem;
import wt.fv.master.ReplicatedItem;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * Content info with the last replication and revaulting of the copy: the replicated item's status
 * and time, and the revaulting session that last moved the stored item.
 */
public class WCV_Detailed_ContentInfo extends WCV_ContentInfo
{
	private static final long serialVersionUID = 1L;

	public WCV_Detailed_ContentInfo(ApplicationData appdata) throws WTException
	{
		super(appdata);
		if(doesStreamedExist())
		{
			Streamed streamed = null;
			try
			{
				streamed = (Streamed)appdata.getStreamData().getObject();
			}
			catch(WTRuntimeException wtre)
			{
			}
			if(streamed instanceof StoredItem)
				setRevaultStats(((StoredItem)streamed).getRevaultSessionId());
		}
	}

	public WCV_Detailed_ContentInfo(ApplicationData appdata, ReplicatedItem replicatedItem) throws WTException
	{
		super(appdata, replicatedItem);
		if(replicatedItem.getReplication() != null)
			replicationStatus = replicatedItem.getReplication().toString();
		lastReplicationSessionTime = PersistenceHelper.getModifyStamp(replicatedItem);
		setRevaultStats(replicatedItem.getRevaultSessionId());
	}

	private void setRevaultStats(long revaultSessionId) throws WTException
	{
		if(revaultSessionId <= 0)
			return;
		RevaultingSession session = (RevaultingSession)PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(RevaultingSession.class, revaultSessionId));
		if(session != null)
		{
			lastRevaultSessionTime = PersistenceHelper.getModifyStamp(session);
			revaultStatus = session.isSessionInProgress() ? "In progress" : "Completed";
		}
	}

	public String getLastReplicationSessionTime()
	{
		return lastReplicationSessionTime == null ? null : lastReplicationSessionTime.toString();
	}

	public String getLastRevaultSessionTime()
	{
		return lastRevaultSessionTime == null ? null : lastRevaultSessionTime.toString();
	}
}
