package wt.fv.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvVault;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Helpers of the content checks: vault selection, paging through a finder query, the business
 * objects that reference a content item and file size formatting.
 */
public class WCV_Util implements RemoteAccess, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

	public static Vector<FvVault> getFvVaultsFromUser() throws WTException
	{
		return selectFromUser(findAll(FvVault.class), "vaults");
	}

	public static Vector<ReplicaVault> getReplicaVaultsFromUser() throws WTException
	{
		return selectFromUser(findAll(ReplicaVault.class), "replica vaults");
	}

	public static Vector<ReplicaVault> getAllReplicaVaults() throws WTException
	{
		return findAll(ReplicaVault.class);
	}

	private static <T> Vector<T> findAll(Class<T> vaultClass) throws WTException
	{
		Vector<T> vaults = new Vector<T>();
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)new QuerySpec(vaultClass));
		while(qr.hasMoreElements())
			vaults.add(vaultClass.cast(qr.nextElement()));
		return vaults;
	}

	/**
	 * Lists the vaults on the console and reads the numbers of those to check, separated by commas;
	 * an empty answer or the end of input selects all of them.
	 */
	private static <T> Vector<T> selectFromUser(Vector<T> vaults, String what) throws WTException
	{
		if(vaults.isEmpty())
			return vaults;
		System.out.println("Select the " + what + " to check:");
		for(int i = 0; i < vaults.size(); i++)
			System.out.println("  " + (i + 1) + ". " + ((wt.fv.Vault)vaults.get(i)).getName());
		System.out.print("Numbers separated by commas, empty for all: ");
		System.out.flush();
		String line;
		try
		{
			line = new BufferedReader(new InputStreamReader(System.in)).readLine();
		}
		catch(IOException e)
		{
			throw new WTException(e);
		}
		if(line == null || line.trim().equals(""))
			return vaults;
		Vector<T> selected = new Vector<T>();
		StringTokenizer st = new StringTokenizer(line, ",");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			int index;
			try
			{
				index = Integer.parseInt(token);
			}
			catch(NumberFormatException e)
			{
				throw new WTException("Invalid selection [" + token + "]");
			}
			if(index < 1 || index > vaults.size())
				throw new WTException("Invalid selection [" + token + "]");
			if(!selected.contains(vaults.get(index - 1)))
				selected.add(vaults.get(index - 1));
		}
		return selected;
	}

	/**
	 * Returns the page of the query that starts at row start: the first call (previous null) opens
	 * the paging session, later ones fetch from it; the session is closed once a page comes back
	 * empty.
	 */
	public PagingQueryResult _server_executePagingQuery(QuerySpec qs, int pageSize, QueryResult previous, int start, boolean j2eeTargetSpecified) throws WTException
	{
		PagingQueryResult result;
		if(previous == null)
			result = PagingSessionHelper.openPagingSession(start, pageSize, qs);
		else
			result = PagingSessionHelper.fetchPagingSession(start, pageSize, ((PagingQueryResult)previous).getSessionId());
		if(result.getSessionId() != 0 && !result.hasMoreElements())
			PagingSessionHelper.closePagingSession(result.getSessionId());
		return result;
	}

	/**
	 * Adds an info for each business object holding the content item with the given id; returns
	 * their number.
	 */
	public static int _getAllRefDocs(long applicationDataId, boolean j2eeTargetSpecified, HashMap<String, WCV_BaseInfo> infos, WCV_Status status) throws WTException
	{
		QuerySpec qs = new QuerySpec(ApplicationData.class);
		qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", "=", applicationDataId), new int[]{0});
		return addRefDocs(PersistenceHelper.manager.find((StatementSpec)qs), null, infos, status);
	}

	public static int _getAllRefDocs(Streamed streamed, boolean j2eeTargetSpecified, HashMap<String, WCV_BaseInfo> infos, WCV_Status status) throws WTException
	{
		return addRefDocs(findByStreamId(streamed.getStreamId()), null, infos, status);
	}

	public static int _getAllRefDocs(ReplicatedItem item, boolean j2eeTargetSpecified, HashMap<String, WCV_BaseInfo> infos, WCV_Status status) throws WTException
	{
		return addRefDocs(findByStreamId(item.getStreamId()), item, infos, status);
	}

	private static QueryResult findByStreamId(long streamId) throws WTException
	{
		QuerySpec qs = new QuerySpec(ApplicationData.class);
		qs.appendWhere(new SearchCondition(ApplicationData.class, "streamId", "=", streamId), new int[]{0});
		return PersistenceHelper.manager.find((StatementSpec)qs);
	}

	private static int addRefDocs(QueryResult appDatas, ReplicatedItem item, HashMap<String, WCV_BaseInfo> infos, WCV_Status status) throws WTException
	{
		int count = 0;
		while(appDatas.hasMoreElements())
		{
			ApplicationData appData = (ApplicationData)appDatas.nextElement();
			QueryResult holders = PersistenceHelper.manager.navigate(appData, HolderToContent.CONTENT_HOLDER_ROLE, HolderToContent.class);
			while(holders.hasMoreElements())
			{
				ContentHolder holder = (ContentHolder)holders.nextElement();
				WContentVerify.putInfoInMap(infos, WContentVerify.createWCVInfo(holder, appData, item, status, item != null));
				count++;
			}
		}
		return count;
	}

	/**
	 * A size in bytes in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatFileSize(long size)
	{
		double value = size;
		int unit = 0;
		while(value >= 1024 && unit < SIZE_UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(size) : new DecimalFormat("0.##").format(value)) + " " + SIZE_UNITS[unit];
	}
}
