package wt.fv.tools;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fv.master.ReplicatedItem;

/**
 * A replicated content item whose checksum on the replica is known and whose checksum on the master
 * is still to be compared (checksumPending).
 */
public class WCV_CorruptCheckReplInfo extends WCV_ReplInfo
{
	private static final long serialVersionUID = 1L;

	private Long replicatedChecksum;
	private boolean checksumPending = false;

	public WCV_CorruptCheckReplInfo(ContentHolder contentHolder, ApplicationData applicationData, ReplicatedItem replicatedItem, WCV_Status status, Long replicatedChecksum)
	{
		super(contentHolder, applicationData, replicatedItem, status);
		this.replicatedChecksum = replicatedChecksum;
		checksumPending = replicatedChecksum != null;
	}

	public Long getReplicatedChecksum()
	{
		return replicatedChecksum;
	}

	public boolean isChecksumPending()
	{
		return checksumPending;
	}

	public void setChecksumPending(boolean checksumPending)
	{
		this.checksumPending = checksumPending;
	}
}
