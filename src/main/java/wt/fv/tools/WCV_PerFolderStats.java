package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.org.WTUser;

/**
 * The findings of one folder: its infos and the counts of missing files, files of the wrong size,
 * missing business objects, corrupt files and content items without a stored file.
 */
public class WCV_PerFolderStats implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String siteName;
	private String vaultName;
	private String folderName;
	private Vector infos = new Vector();
	private long filesMissing = 0;
	private long filesWrongSize = 0;
	private long docsMissing = 0;
	private long filesCorrupt = 0;
	private long linkMissing = 0;
	private Map<WTUser, List<WCV_Info>> userInfos = new LinkedHashMap<WTUser, List<WCV_Info>>();

	public WCV_PerFolderStats(String siteName, String vaultName, String folderName)
	{
		this.siteName = siteName;
		this.vaultName = vaultName;
		this.folderName = folderName;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public String getVaultName()
	{
		return vaultName;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public Vector getInfos()
	{
		return infos;
	}

	public void setInfos(Vector infos)
	{
		this.infos = infos;
	}

	public void addInfo(WCV_BaseInfo info)
	{
		infos.add(info);
	}

	/**
	 * Files the info under the user who last modified its business object, for the direct mails.
	 */
	public void addUserInfo(WTUser user, WCV_Info info)
	{
		List<WCV_Info> infos = userInfos.get(user);
		if(infos == null)
		{
			infos = new ArrayList<WCV_Info>();
			userInfos.put(user, infos);
		}
		infos.add(info);
	}

	public Map<WTUser, List<WCV_Info>> getUserInfos()
	{
		return userInfos;
	}

	public long getFilesMissing()
	{
		return filesMissing;
	}

	public void incrementFilesMissing()
	{
		filesMissing++;
	}

	public long getFilesWrongSize()
	{
		return filesWrongSize;
	}

	public void incrementFilesWrongSize()
	{
		filesWrongSize++;
	}

	public long getDocsMissing()
	{
		return docsMissing;
	}

	public void incrementDocsMissing()
	{
		docsMissing++;
	}

	public long getFilesCorrupt()
	{
		return filesCorrupt;
	}

	public void incrementFilesCorrupt()
	{
		filesCorrupt++;
	}

	public long getLinkMissing()
	{
		return linkMissing;
	}

	public void incrementLinkMissing()
	{
		linkMissing++;
	}
}
