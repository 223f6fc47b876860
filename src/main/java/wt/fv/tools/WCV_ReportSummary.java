package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.org.WTUser;

/**
 * The findings of a run by site, vault and folder, with the infos of each user who last modified an
 * affected business object (for the direct mails).
 */
public class WCV_ReportSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Set<String> siteNames = new LinkedHashSet<String>();
	private HashMap<String, Vector<String>> vaultNamesBySite = new HashMap<String, Vector<String>>();
	private HashMap<String, WCV_PerVaultStats> vaultStats = new HashMap<String, WCV_PerVaultStats>();
	private Map<WTUser, List<WCV_Info>> userBasedInfos = new LinkedHashMap<WTUser, List<WCV_Info>>();

	public void addVaultStatsToSummary(WCV_PerVaultStats stats, String vaultName, String siteName)
	{
		siteNames.add(siteName);
		Vector<String> vaults = vaultNamesBySite.get(siteName);
		if(vaults == null)
		{
			vaults = new Vector<String>();
			vaultNamesBySite.put(siteName, vaults);
		}
		if(!vaults.contains(vaultName))
			vaults.add(vaultName);
		vaultStats.put(vaultName, stats);
	}

	public void addFolderStatsToSummary(WCV_PerFolderStats stats)
	{
		WCV_PerVaultStats vstats = vaultStats.get(stats.getVaultName());
		if(vstats == null)
		{
			vstats = new WCV_PerVaultStats(stats.getVaultName());
			addVaultStatsToSummary(vstats, stats.getVaultName(), stats.getSiteName());
		}
		vstats.addFolderStats(stats);
		for(Map.Entry<WTUser, List<WCV_Info>> entry : stats.getUserInfos().entrySet())
			for(WCV_Info info : entry.getValue())
				addUserInfo(entry.getKey(), info);
	}

	public void addUserInfo(WTUser user, WCV_Info info)
	{
		List<WCV_Info> infos = userBasedInfos.get(user);
		if(infos == null)
		{
			infos = new ArrayList<WCV_Info>();
			userBasedInfos.put(user, infos);
		}
		infos.add(info);
	}

	public Set<String> getSiteNames()
	{
		return siteNames;
	}

	public Vector<String> getVaultNamesForSite(String siteName)
	{
		Vector<String> vaults = vaultNamesBySite.get(siteName);
		return vaults == null ? new Vector<String>() : vaults;
	}

	public WCV_PerVaultStats getVaultStats(String vaultName)
	{
		return vaultStats.get(vaultName);
	}

	public Map<WTUser, List<WCV_Info>> getUserBasedInfos()
	{
		return userBasedInfos;
	}

	private List<WCV_PerFolderStats> getAllFolderStats()
	{
		List<WCV_PerFolderStats> all = new ArrayList<WCV_PerFolderStats>();
		for(String site : siteNames)
		{
			for(String vault : getVaultNamesForSite(site))
			{
				WCV_PerVaultStats vstats = vaultStats.get(vault);
				for(String folder : vstats.getFolderNames())
					all.add(vstats.getFolderStats(folder));
			}
		}
		return all;
	}

	/**
	 * The infos of every vault and folder, by site, vault and folder.
	 */
	public Vector<WCV_Info> getAllInfos()
	{
		Vector<WCV_Info> all = new Vector<WCV_Info>();
		for(String site : siteNames)
		{
			for(String vault : getVaultNamesForSite(site))
			{
				WCV_PerVaultStats vstats = vaultStats.get(vault);
				addInfos(all, vstats.getInfos());
				for(String folder : vstats.getFolderNames())
					addInfos(all, vstats.getFolderStats(folder).getInfos());
			}
		}
		return all;
	}

	private static void addInfos(Vector<WCV_Info> all, Vector infos)
	{
		if(infos == null)
			return;
		for(Iterator it = infos.iterator(); it.hasNext();)
		{
			Object info = it.next();
			if(info instanceof WCV_Info)
				all.add((WCV_Info)info);
		}
	}

	public long getTotalLinkMissing()
	{
		long total = 0;
		for(WCV_PerFolderStats stats : getAllFolderStats())
			total += stats.getLinkMissing();
		return total;
	}

	public long getTotalFilesMissing()
	{
		long total = 0;
		for(WCV_PerFolderStats stats : getAllFolderStats())
			total += stats.getFilesMissing();
		return total;
	}

	public long getTotalDocsMissing()
	{
		long total = 0;
		for(WCV_PerFolderStats stats : getAllFolderStats())
			total += stats.getDocsMissing();
		return total;
	}

	public long getTotalFilesWrongSize()
	{
		long total = 0;
		for(WCV_PerFolderStats stats : getAllFolderStats())
			total += stats.getFilesWrongSize();
		return total;
	}

	public long getTotalFilesCorrupt()
	{
		long total = 0;
		for(WCV_PerFolderStats stats : getAllFolderStats())
			total += stats.getFilesCorrupt();
		return total;
	}

	/**
	 * The number of distinct business objects among the infos; an info whose business object is
	 * missing counts once per content item.
	 */
	public int getTotalAffectedDocs()
	{
		Set<String> docs = new HashSet<String>();
		for(WCV_Info info : getAllInfos())
		{
			WCV_DocInfo docInfo = info.getDocInfo();
			if(docInfo.getDocId() >= 0)
				docs.add(docInfo.getDocClassname() + ":" + docInfo.getDocId());
			else
				docs.add(info.getKey());
		}
		return docs.size();
	}

	public long getTotalPendingRevault()
	{
		long total = 0;
		for(WCV_PerVaultStats stats : vaultStats.values())
			total += stats.getPendingRevaultFiles();
		return total;
	}

	public long getTotalPendingReplication()
	{
		long total = 0;
		for(WCV_PerVaultStats stats : vaultStats.values())
			total += stats.getPendingReplicationFiles();
		return total;
	}
}
