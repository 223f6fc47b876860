package wt.fv.tools;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.PersistenceHelper;
import wt.fv.master.ReplicatedItem;

/**
 * A content item as found in a replica folder or measured there: the item, its holder, the
 * replicated item when the copy is one, and the size and time stamp of the file found (-1 when not
 * measured). Turned into a WCV_Info by WContentVerify._server_fixDocInfosForRepl.
 */
public class WCV_ReplInfo extends WCV_BaseInfo
{
	private static final long serialVersionUID = 1L;

	private ContentHolder contentHolder;
	private ApplicationData applicationData;
	private ReplicatedItem replicatedItem;
	private long actualFileSize = -1;
	private long actualTimeStamp = -1;

	public WCV_ReplInfo(ContentHolder contentHolder, ApplicationData applicationData, ReplicatedItem replicatedItem, WCV_Status status)
	{
		this.contentHolder = contentHolder;
		this.applicationData = applicationData;
		this.replicatedItem = replicatedItem;
		setStatus(status);
	}

	public String getKey()
	{
		long holderId = contentHolder == null ? -1 : PersistenceHelper.getObjectIdentifier(contentHolder).getId();
		return holderId + ":" + PersistenceHelper.getObjectIdentifier(applicationData).getId() + (isReplItem() ? ":repl" : "");
	}

	public boolean isReplItem()
	{
		return replicatedItem != null;
	}

	public ContentHolder getContentHolder()
	{
		return contentHolder;
	}

	public ApplicationData getApplicationData()
	{
		return applicationData;
	}

	public ReplicatedItem getReplicatedItem()
	{
		return replicatedItem;
	}

	public long getActualFileSize()
	{
		return actualFileSize;
	}

	public void setActualFileSize(long actualFileSize)
	{
		this.actualFileSize = actualFileSize;
	}

	public long getActualTimeStamp()
	{
		return actualTimeStamp;
	}

	public void setActualTimeStamp(long actualTimeStamp)
	{
		this.actualTimeStamp = actualTimeStamp;
	}
}
