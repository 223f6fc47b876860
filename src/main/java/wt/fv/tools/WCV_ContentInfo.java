/*
 * Snapshot of one content file for the verification tool: it copies the file name, reference size,
 * upload path and creation time from an ApplicationData, and works out where the bytes are stored.
 * One constructor follows the application data's own stream; the other is given a specific
 * ReplicatedItem. Both fill local_copies and replicated_to through persistence queries keyed by
 * stream id, mapping a "[oid]::site::vault::folder::file" style path to a mount path.
 * Stream-dependent getters throw when the stream object could not be loaded. The measured size and
 * timestamp stay -1 until callers set them.
 */
package wt.fv.tools;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.FvItem;
import wt.fv.FvMount;
import wt.fv.StoredItem;
import wt.fv.UniquelyIdentifiedContent;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class WCV_ContentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	protected String refFileName;
	protected long refFileSize;
	protected long streamId;
	
	protected String vaultName;
	protected String folderName;
	protected String storageLocation;
	protected String physicalStorageLocation;
	protected String wc_fileName;
	protected String wc_uploadedFrom;
	protected long creationTimeMS;
	
	protected HashMap<String, String> local_copies = null; //internal path->physical path
	protected HashMap<String, String> replicated_to = null; //internal path->physical path
	
	/**
	 * Cleared only by the first constructor when the stream object cannot be resolved; every
	 * stream-dependent getter checks it.
	 */
	protected boolean streamedExists = true;
	
	/**
	 * -1 means not yet measured; the XML converter leaves out actualTime and actualSize while they
	 * hold -1.
	 */
	protected long actualTimeStamp = -1;
	protected long actualFileSize = -1;
	
	protected Timestamp lastReplicationSessionTime = null;
	protected Timestamp lastRevaultSessionTime = null;

	protected String replicationStatus = "";
	protected String revaultStatus = "";
	protected String replicaVaultName = "";

	/**
	 * Stays -1 when the stream is missing or is not a vault item.
	 */
	private long uniqueSequenceNumber = -1;
	private long appId = -1;
	
	/**
	 * Reads the application data's stream and chooses one of three cases: missing stream, vault
	 * item (FvItem or MasteredOnReplicaItem), or any other stream object, which is treated as
	 * stored in the database.
	 */
	public WCV_ContentInfo(ApplicationData appdata) throws WTException
	{
		appId = PersistenceHelper.getObjectIdentifier(appdata).getId();
		refFileName = appdata.getFileName();
		refFileSize = appdata.getFileSize();
		wc_uploadedFrom = appdata.getUploadedFromPath();
		Timestamp creationTS = PersistenceHelper.getCreateStamp(appdata);
		creationTimeMS = creationTS.getTime();
		Streamed streamed = null;
		// A WTRuntimeException while loading the stream object is caught so that streamed stays
		// null, and the missing-stream branch below handles it.
		try
		{
			streamed = (Streamed) appdata.getStreamData().getObject();
		}
		catch(WTRuntimeException wtre)
		{
			//In this case we'll wait for a null value and interpret it.
		}
		
		// Only the stream's object id is known here, so the location is marked "::DNE" and both
		// copy maps are left empty without running any query.
		if(streamed == null)
		{
			streamedExists = false;
			storageLocation = "[" + appdata.getStreamData().getObjectId().toString() + "]::DNE";
			local_copies = new HashMap<String, String>(0);
			replicated_to = new HashMap<String, String>(0);
		}
		else 
		{
			streamId = streamed.getStreamId();
			
			// Both accepted types are handled through StoredItem, which supplies the sequence
			// number and the folder, vault and site chain used to build the location string.
			if(streamed instanceof FvItem || streamed instanceof MasteredOnReplicaItem )
			{
				StoredItem storedItem = (StoredItem)streamed;
				uniqueSequenceNumber = storedItem.getUniqueSequenceNumber();
				folderName = storedItem.getFolder().getName();
				vaultName = storedItem.getFolder().getVault().getName();
				String siteName = storedItem.getFolder().getVault().getSite().getName();
				wc_fileName = StoredItem.buildFileName(storedItem.getUniqueSequenceNumber());
				storageLocation = "[" + PersistenceHelper.getObjectIdentifier(streamed).toString() + "]::" + siteName + "::" + vaultName + "::" + folderName
				+ "::" + wc_fileName;
				local_copies = findLocalCopies(streamed); //other local copies of the same stream data
			}
			else
			{
				storageLocation = "[" + PersistenceHelper.getObjectIdentifier(streamed).toString() + "]:: Database object type.";
				local_copies = new HashMap<String, String>(0);
			}
			// Replicas are looked up for every resolved stream, including database-held ones,
			// because the query only matches on stream id and status.
			replicated_to = findReplicatedTo(streamed);
		}
	}

	/**
	 * Describes the file as held by the given ReplicatedItem: location, stream id, folder, vault
	 * and file name all come from that replica instead of the application data's stream.
	 * streamedExists keeps its default true.
	 */
	public WCV_ContentInfo(ApplicationData appdata, ReplicatedItem replicatedItem) throws WTException
	{
		appId = PersistenceHelper.getObjectIdentifier(appdata).getId();
		refFileName = appdata.getFileName();
		refFileSize = appdata.getFileSize();
		wc_uploadedFrom = appdata.getUploadedFromPath();
		
		Timestamp creationTS = PersistenceHelper.getCreateStamp(appdata);
		creationTimeMS = creationTS.getTime();
		
		uniqueSequenceNumber = replicatedItem.getUniqueSequenceNumber();
		storageLocation     = buildContentFileInternalPath(replicatedItem);
		streamId            = replicatedItem.getStreamId();
		folderName          = replicatedItem.getFolder().getName();
		vaultName           = replicatedItem.getFolder().getVault().getName();
		wc_fileName         = StoredItem.buildFileName(replicatedItem.getUniqueSequenceNumber());
		
		local_copies = findLocalCopies(replicatedItem); //local copies of the same stream data
		
		replicated_to = findReplicatedTo(replicatedItem);
	}
	
	/**
	 * Builds the internal path that keys the copy maps. StoredItem is checked before StreamData,
	 * so an object of both types gets the full site::vault::folder::file form; other stream data
	 * gets "DB".
	 */
	private String buildContentFileInternalPath( UniquelyIdentifiedContent uniquelyIdentifiedContent)
	{
		String storageLocation = "[" + PersistenceHelper.getObjectIdentifier((wt.fc.Persistable)uniquelyIdentifiedContent).toString() + "]::";
		
		//Will yield [OR:wt.fv.FvItem:000123]::FVTOOLROOT::WEB_VAULT::/FV Extras/FVTOOL/Users/wcadmin/Test1::000000001560
		
		
		if (uniquelyIdentifiedContent instanceof StoredItem)
		{
			StoredItem storedItem = (StoredItem)uniquelyIdentifiedContent;
			String fileName = storedItem.buildFileName(storedItem.getUniqueSequenceNumber());
			String folderName = storedItem.getFolder().getName();
			String vaultName = storedItem.getFolder().getVault().getName();
			String siteName = storedItem.getFolder().getVault().getSite().getName();
			
			storageLocation         = storageLocation  + siteName + "::" + vaultName + "::" + folderName + "::" + fileName;
		}
		else if (uniquelyIdentifiedContent instanceof StreamData)
		{
			storageLocation = storageLocation + "DB";
		}
		else 
		{
			storageLocation = storageLocation + "Unexpected Object Type";
		}
		return storageLocation;
	}
	
	
	/**
	 * Runs two queries on the same stream id, one over FvItem and one over StreamData, and
	 * excludes the passed object itself from whichever query matches its type. Each hit maps its
	 * internal path to the mount path of its folder, or to "DB" for non-vault stream data. If one
	 * object comes back from both queries, the second put replaces the first because the keys are
	 * equal.
	 */
	protected HashMap<String,String> findLocalCopies(Streamed streamed) throws WTException
	{
		HashMap<String,String> map = new HashMap<String,String>(3);

		QuerySpec query_fvItem1 =new QuerySpec();
		int fvItemIndex = query_fvItem1.addClassList(FvItem.class, true);		
		query_fvItem1.appendWhere(new SearchCondition(FvItem.class, "streamId", "=", streamed.getStreamId()),new int[] { fvItemIndex,-1});	
	
		if (streamed instanceof FvItem)
		{
			query_fvItem1.appendAnd();
			query_fvItem1.appendWhere(new SearchCondition(FvItem.class, "thePersistInfo.theObjectIdentifier.id", "<>", PersistenceHelper.getObjectIdentifier(streamed).getId()),new int[] { fvItemIndex,-1});
		}
		QueryResult local_query_result = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem1);
		while(local_query_result.hasMoreElements())
		{
			FvItem next_local = (FvItem)(((wt.fc.Persistable[])local_query_result.nextElement())[0]);
			// Despite the variable name this is the folder name, which is what
			// getPhysicalStorageLocation looks up.
			String vaultName = next_local.getFolder().getName();
			String path = getPhysicalStorageLocation(vaultName);
			map.put(buildContentFileInternalPath(next_local), path);

		}
		
		QuerySpec query_fvItem2 =new QuerySpec();
		int streamDataIndex = query_fvItem2.addClassList(StreamData.class, true);		
		if (streamed instanceof StreamData)
		{
			query_fvItem2.appendAnd();
			query_fvItem2.appendWhere(new SearchCondition(StreamData.class, "thePersistInfo.theObjectIdentifier.id", "<>", PersistenceHelper.getObjectIdentifier(streamed).getId()),new int[] { streamDataIndex,-1});
		}
		query_fvItem2.appendWhere(new SearchCondition(StreamData.class, "streamId", "=", streamed.getStreamId()),new int[] { streamDataIndex,-1});
		QueryResult local_query_result2 = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem2);
		while(local_query_result2.hasMoreElements())
		{
			StreamData next_local = (StreamData)(((wt.fc.Persistable[])local_query_result2.nextElement())[0]);
			String vaultName = "";		
			if(next_local instanceof StoredItem)
			{
				String folderName = ((StoredItem)next_local).getFolder().getName();
			
				String path = getPhysicalStorageLocation(folderName);
			
				map.put(buildContentFileInternalPath(next_local),path);
			}
			else 
			{
				map.put(buildContentFileInternalPath(next_local),"DB");
			}
		}
		return map;
	}
	
	/**
	 * Same two queries as the Streamed overload, but neither excludes any object by id.
	 */
	protected HashMap<String,String> findLocalCopies(ReplicatedItem replicatedItem) throws WTException
	{
		HashMap<String,String> map = new HashMap<String,String>(3);

		QuerySpec query_fvItem1 =new QuerySpec();
		int fvItemIndex = query_fvItem1.addClassList(FvItem.class, true);		
		query_fvItem1.appendWhere(new SearchCondition(FvItem.class, "streamId", "=", replicatedItem.getStreamId()),new int[] { fvItemIndex,-1});	
	
		QueryResult local_query_result = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem1);
		while(local_query_result.hasMoreElements())
		{
			FvItem next_local = (FvItem)(((wt.fc.Persistable[])local_query_result.nextElement())[0]);
			String vaultName = next_local.getFolder().getName();
			String path = getPhysicalStorageLocation(vaultName);
			map.put(buildContentFileInternalPath(next_local), path);

		}
		
		QuerySpec query_fvItem2 =new QuerySpec();
		int streamDataIndex = query_fvItem2.addClassList(StreamData.class, true);		
		query_fvItem2.appendWhere(new SearchCondition(StreamData.class, "streamId", "=", replicatedItem.getStreamId()),new int[] { streamDataIndex,-1});
		QueryResult local_query_result2 = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem2);
		while(local_query_result2.hasMoreElements())
		{
			StreamData next_local = (StreamData)(((wt.fc.Persistable[])local_query_result2.nextElement())[0]);
			String vaultName = "";		
			if(next_local instanceof StoredItem)
			{
				String folderName = ((StoredItem)next_local).getFolder().getName();
			
				String path = getPhysicalStorageLocation(folderName);
			
				map.put(buildContentFileInternalPath(next_local),path);
			}
			else 
			{
				map.put(buildContentFileInternalPath(next_local),"DB");
			}
		}
		return map;
	}
	
	/**
	 * Collects replicas of the same stream whose replication status is REPLICATED, each mapped
	 * from its internal path to its folder's mount path.
	 */
	private HashMap<String,String> findReplicatedTo(Streamed streamed) throws WTException
	{
		HashMap<String,String> map = new HashMap<String,String>(3);
		QuerySpec query_fvItem1 =new QuerySpec();
		int replicatedItemIndex = query_fvItem1.addClassList(ReplicatedItem.class, true);		
		query_fvItem1.appendWhere(new SearchCondition(ReplicatedItem.class, "streamId", "=", streamed.getStreamId()),new int[] { replicatedItemIndex,-1});
		query_fvItem1.appendAnd();
		query_fvItem1.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", "=", ReplicationStatus.REPLICATED),new int[] { replicatedItemIndex,-1});
		QueryResult replicated_query_result = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem1);
		while(replicated_query_result.hasMoreElements())
		{
			ReplicatedItem next_replicated = (ReplicatedItem)(((wt.fc.Persistable[])replicated_query_result.nextElement())[0]);
			String folderName = next_replicated.getFolder().getName();
			String path = getPhysicalStorageLocation(folderName);
			map.put(buildContentFileInternalPath(next_replicated), path);
		}
		
		return map;
	}
	/**
	 * Like the Streamed overload, but also excludes the passed replica itself, so the map lists
	 * only the other replicated copies.
	 */
	private HashMap<String,String> findReplicatedTo(ReplicatedItem replicatedItem) throws WTException
	{
		HashMap<String,String> map = new HashMap<String,String>(3);
		QuerySpec query_fvItem1 =new QuerySpec();
		int replicatedItemIndex = query_fvItem1.addClassList(ReplicatedItem.class, true);		
		query_fvItem1.appendWhere(new SearchCondition(ReplicatedItem.class, "streamId", "=", replicatedItem.getStreamId()),new int[] { replicatedItemIndex,-1});
		query_fvItem1.appendAnd();
		query_fvItem1.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", "=", ReplicationStatus.REPLICATED),new int[] { replicatedItemIndex,-1});
		query_fvItem1.appendAnd();
		query_fvItem1.appendWhere(new SearchCondition(ReplicatedItem.class, "thePersistInfo.theObjectIdentifier.id", "<>", PersistenceHelper.getObjectIdentifier(replicatedItem).getId()),new int[] { replicatedItemIndex,-1});

		QueryResult replicated_query_result = PersistenceHelper.manager.find((wt.pds.StatementSpec)query_fvItem1);
		while(replicated_query_result.hasMoreElements())
		{
			ReplicatedItem next_replicated = (ReplicatedItem)(((wt.fc.Persistable[])replicated_query_result.nextElement())[0]);
			String folderName = next_replicated.getFolder().getName();
			String path = getPhysicalStorageLocation(folderName);
			map.put(buildContentFileInternalPath(next_replicated), path);
		}
		
		return map;
	}
	

	public boolean doesStreamedExist()
	{
		return streamedExists;
	}
	
	public String getBusinessFileName()
	{
		return refFileName;
	}
	
	public long getRealFileSize()
	{
		return refFileSize;
	}
	
	public long getCreationTimeMS()
	{
		return creationTimeMS;
	}
	/**
	 * Like the other stream-dependent getters, this throws when the stream object was not found,
	 * so callers should check doesStreamedExist first.
	 */
	public String getWCVaultName()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return vaultName;
	}
	
	public String getWCUploadedFrom()
	{
		return wc_uploadedFrom;
	}
	
	public String getWCFolderName()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return folderName;
	}
	
	public String getWCFileName()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return wc_fileName;
	}
	
	/**
	 * Resolves a folder name to the path of the first mount returned for that folder, using a
	 * server call through WCV_Helper. A null or empty name, and any exception along the way (no
	 * such folder, an empty mount list), all give an empty string.
	 */
	public String getPhysicalStorageLocation(String passedFolderName)
	{
		FileFolder fileFolder;
		String sequenceFolderPath = "";
		if (passedFolderName != null && !passedFolderName.equals(""))
			{
				try
				{
				fileFolder = getFolderByName(passedFolderName);
				Vector vc = WCV_Helper.getMountsToFolder(fileFolder);
				FvMount mount = (FvMount) vc.firstElement();
				sequenceFolderPath = mount.getPath();
				
				}
				catch (Exception e)
				{	
				}
				
			}
		return sequenceFolderPath;
	}
	
	public String getWCStorageLocation()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return storageLocation;
	}
	
	public long getStreamId()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return streamId;
	}
	
	public HashMap<String,String> getLocalCopies()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return local_copies;
	}
	
	public HashMap<String,String> getReplicatedTo()
	{
		if(!doesStreamedExist())
		{
			throw new RuntimeException("Streamed does not exist.  Cannot get info!");
		}
		return replicated_to;
	}

	public long getActualFileSize()
	{
		return actualFileSize;
	}
	
	public void setActualFileSize(long file_size)
	{
		actualFileSize = file_size;
	}
	
	public long getActualTimeStamp()
	{
		return actualTimeStamp;
	}
	
	public void setActualTimeStamp(long time_stamp)
	{
		actualTimeStamp = time_stamp;
	}
	
	/**
	 * Returns the first folder with this exact name, or null when none matches; if several folders
	 * share the name, only the first one returned is used.
	 */
	private FileFolder getFolderByName(String name) throws WTException
	{
		QuerySpec query = new QuerySpec(FileFolder.class);
		query.appendWhere(new SearchCondition(FileFolder.class, "name", "=", name), new int[]{0});
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec)query);
		if(!qr.hasMoreElements())
		{
			return null;
		}
		Object obj = qr.nextElement();
		return (FileFolder)obj;
	}
	
	public long getUniqueSequenceNumber()
	{
		return uniqueSequenceNumber;
	}
	
	public long getAppId()
	{
		return appId;
	}
}
