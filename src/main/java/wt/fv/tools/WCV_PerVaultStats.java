package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The findings of one vault: the stats of its folders in the order they were added, the infos of
 * its pending transfers and their counts and sizes.
 */
public class WCV_PerVaultStats implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String vaultName;
	private List<String> folderNames = new ArrayList<String>();
	private HashMap<String, WCV_PerFolderStats> folderStats = new HashMap<String, WCV_PerFolderStats>();
	private Vector infos = new Vector();
	private long pendingRevaultFiles = 0;
	private long pendingRevaultSize = 0;
	private long pendingReplicationFiles = 0;
	private long pendingReplicationSize = 0;

	public WCV_PerVaultStats(String vaultName)
	{
		this.vaultName = vaultName;
	}

	public String getVaultName()
	{
		return vaultName;
	}

	public List<String> getFolderNames()
	{
		return folderNames;
	}

	public WCV_PerFolderStats getFolderStats(String folderName)
	{
		return folderStats.get(folderName);
	}

	public void addFolderStats(WCV_PerFolderStats stats)
	{
		if(!folderStats.containsKey(stats.getFolderName()))
			folderNames.add(stats.getFolderName());
		folderStats.put(stats.getFolderName(), stats);
	}

	public Vector getInfos()
	{
		return infos;
	}

	public void setInfos(Vector infos)
	{
		this.infos = infos;
	}

	public long getPendingRevaultFiles()
	{
		return pendingRevaultFiles;
	}

	public void incrementPendingRevaultFiles(long count)
	{
		pendingRevaultFiles += count;
	}

	public long getPendingRevaultSize()
	{
		return pendingRevaultSize;
	}

	public void incrementPendingRevaultSize(long size)
	{
		pendingRevaultSize += size;
	}

	public long getPendingReplicationFiles()
	{
		return pendingReplicationFiles;
	}

	public void setPendingReplicationFiles(long count)
	{
		pendingReplicationFiles = count;
	}

	public long getPendingReplicationSize()
	{
		return pendingReplicationSize;
	}

	public void setPendingReplicationSize(long size)
	{
		pendingReplicationSize = size;
	}
}
