package wt.fv.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.log4j.Logger;

import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FvMount;
import wt.fv.RetrieveStreamHelper;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.master.MasterLog;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

public class WCV_CheckCorrupt implements java.io.Serializable {


	private static final long serialVersionUID = 1;
	
	private static Logger logger = null;

	/**
	 * Holds the result map handed back by the replica until _server_doPendingMasterChecksums
	 * merges it; null when no result is waiting.
	 */
	static private HashMap<String, WCV_BaseInfo> mapOfInfosFromReplica = null;

	/** Serializes the replica request and merge step of concurrent runs. */
	private static final Object replicaRequestLock = new Object();
	
	static {
		logger = LogR.getLogger("wt.fv.tools");
	}
	
	/**
	 * Computes the checksum of the file with the given full path.
	 * 
	 * @param fileName - The full path of the file
	 * @return the CRC32 checksum of the file content
	 */
	protected static  Long getCheckSum (String fileName) {

		// On an IOException the stack trace is printed and the checksum of whatever was read so
		// far is returned, so a missing or unreadable file yields the CRC32 of zero bytes rather
		// than an error.
		Checksum algorithm = new CRC32 ();
		BufferedInputStream inFile = null;
		try {
			inFile = new BufferedInputStream (new FileInputStream (fileName));

			byte[] b = new byte [1024] ;
			int count = 0;
			while ((count = inFile.read (b)) >= 0) algorithm.update (b,0,count);
			inFile.close ();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (inFile != null) {
				try {
					inFile.close ();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// CRC32 values fit in 32 bits, so the returned Long is never negative.
		return (Long) algorithm.getValue ();
	}

	/**
	 * Computes the checksum when the filename and path are given.
	 * 
	 * @param dirName - The directory in which this file is located.
	 * @param fileName - The name of the file
	 * @return the CRC32 checksum of the file content
	 */
	protected static  Long getCheckSum (String dirName, String fileName) {

		// Adds a separator only when missing, so "/vault" and "/vault/" both give "/vault/name".
		if (!dirName.endsWith(File.separator))
			dirName += File.separator;
		return getCheckSum(dirName + fileName);
	}    

	private static  Long getCheckSum (InputStream is ) {

		Checksum algorithm = new CRC32 ();
		BufferedInputStream inFile;
		try {
			inFile = new BufferedInputStream (is);

			byte[] b = new byte [1024] ;
			int count = 0;
			while ((count = inFile.read (b)) >= 0) algorithm.update (b,0,count);
			inFile.close ();
		}
		catch (IOException e ) {
			e.printStackTrace();
			return null;
		}
		return (Long) algorithm.getValue ();
	}

	/**
	 * Computes the checksum given the Streamed object. StreamData content is read through its stream,
	 * a StoredItem is read from its file on the local master. For other objects null is returned.
	 * 
	 * @param item
	 * @return the checksum, or null
	 */
	protected static Long getCheckSumFromMaster (Streamed item) throws WTException {
		// Stays null for Streamed objects that are neither StreamData nor StoredItem.
		Long masterChecksum = null ;

		if ((item instanceof StreamData)) {
			InputStream is = RetrieveStreamHelper.getStream(item);
			masterChecksum = getCheckSum (is );
			try
			{
				is.close();
			}
			catch (IOException e )
			{
				e.printStackTrace();
			}
		} else if ((item instanceof StoredItem)) {	
			masterChecksum = getCheckSumFromStoredItemOnMaster ((StoredItem) item) ;
		}
		if ((masterChecksum == null) && (item instanceof StreamData)) {
			throw new WTException("Content stream could not be read to compute the checksum");
		}
		return masterChecksum;
	}

	/**
	 * Returns null when the stored item's site is not the local master, since the file can only be
	 * read from a local mount.
	 */
	protected static Long getCheckSumFromStoredItemOnMaster (StoredItem item) throws WTException {
			String path = null;
			Long fileCheckSum = null;
			
			boolean masterIsLocal = item.getFolder().getVault().getSite().isLocalMaster();
			if (masterIsLocal) {
				FileFolder fFolder = (FileFolder) ((StoredItem) item).getFolder();
				FvMount localMount = StandardFvService.getLocalMount(fFolder);
				// A local folder with no mount on this host is treated as a configuration error
				// rather than a missing file.
				if (localMount == null) {
					throw new WTException("Not all External file folders are properly mounted ! Folder["+fFolder.getName()+"] " +
						 "is not mounted on host["+StandardFvService.getMyFvHost().getHostName()+"]");
				}
				path = localMount.getPath();
			
			long id = ((StoredItem)item).getUniqueSequenceNumber();

			File file = new File(path, StoredItem.buildFileName(id));
			if (!path.endsWith(File.separator))
				path += File.separator;
			
			// Only the file name of the built File is appended to the mount path, so the checksum
			// is read from directly under the mount directory.
			fileCheckSum = getCheckSum (path + file.getName());
		}
		return fileCheckSum;
	}

	protected static  Long getCheckSumFromFileAndPathOnReplica (String fileName, String fileLocation ) throws WTException {
		
		// Only the name part of fileName is kept, so any directory inside fileName is dropped and
		// the file is looked up directly in fileLocation.
		File file = new File(fileLocation, fileName);
		
		String path = fileLocation;
		if (!path.endsWith(File.separator))
			path += File.separator;

		return getCheckSum(path + file.getName());

	}
	
	//Processes the infos whose master checksum is still pending: they are grouped by the file folder
	//of their stored item, sent to the replica site of that folder and the results returned by the
	//replica are merged back into the input map.
	
	protected static void _server_doPendingMasterChecksums (HashMap<String, WCV_BaseInfo> inputMap) throws WTRuntimeException, WTException {
		
		Iterator<String> it = inputMap.keySet().iterator();
		HashMap<FileFolder,Set<WCV_CorruptCheckReplInfo>> map = new HashMap<FileFolder,Set<WCV_CorruptCheckReplInfo>>();
		Site localSite = InterSvrComHelper.service.getLocalSite();
		WCV_BaseInfo info = null;
		Object key;
		
		while (it.hasNext()) {
			
			key = it.next();
			info = (WCV_BaseInfo) inputMap.get(key);
			
			if ((info != null) && (info instanceof WCV_CorruptCheckReplInfo)) {
				
				WCV_CorruptCheckReplInfo ci = (WCV_CorruptCheckReplInfo) info;
				
				if (ci.isChecksumPending()) {
					
					if (ci.getReplicatedChecksum() != null) {
						
						Streamed streamed = (Streamed) ((WCV_CorruptCheckReplInfo)info).getApplicationData().getStreamData().getObject();
						
						if (streamed instanceof StoredItem) {
							
							FileFolder folder = ((StoredItem) streamed).getFolder();
							
							// Sites are compared by reference, so this branch is taken only when
							// the folder's site is the same object returned as the local site.
							if (folder.getVault().getSite() == localSite) {
								
								logger.debug("_server_doPendingMasterCheckSums has checksum check pending for a master item which is not on remote site. " +
										"\n " +
										"This should never happen");
							}
							else {
								
								// Pending infos are grouped per remote file folder so each replica
								// site gets one request per folder rather than one per item.
								Set<WCV_CorruptCheckReplInfo> set = (Set<WCV_CorruptCheckReplInfo>) map.get(folder);
								
								if (set == null) {
									set = new LinkedHashSet<WCV_CorruptCheckReplInfo>();
								}
								set.add((WCV_CorruptCheckReplInfo) info);
								map.put(folder, set);
							}
						}
						else {
							logger.debug("_server_doPendingMasterCheckSums has checksum check pending for master item which is StreamData. " +
									"\n This should never happen");
						}
							
					}
					else {
						
						logger.debug("_server_doPendingMasterCheckSums has checksum check pending for master item but replicated checksum is null. " +
								"\n This should never happen");
					}

					// Every pending info is removed from the input map, including those only
					// logged as unexpected; only the pending ones sent to a replica and answered
					// by it come back through the merge below.
					it.remove();
				}
			}
		}


		Iterator<FileFolder> folderIt = map.keySet().iterator();

		while (folderIt.hasNext()) {
			FileFolder fFolder = folderIt.next();
			Set<WCV_CorruptCheckReplInfo> cCheckReplInfo = (Set<WCV_CorruptCheckReplInfo>)map.get(fFolder);
			Vector<WCV_ReplInfo> v = new Vector<WCV_ReplInfo>();
			v.addAll(cCheckReplInfo);
			synchronized (replicaRequestLock) {
				_serverRequester_doCheckMasterChecksumOnReplica (fFolder, v);
			
				//Above replica call will set results in a class variable mapOfInfosFromReplica 
				//(thru doCheckOnReplicaComplete method)
				synchronized (WCV_CheckCorrupt.class) {
					if (mapOfInfosFromReplica != null) {
						// The replica answers through doCheckOnReplicaComplete, which stores its map in
						// the static mapOfInfosFromReplica; the field is read and cleared after each
						// folder so results from one folder are never merged twice. Concurrent runs of
						// this method are serialized so each run merges only its own results.
						inputMap.putAll(mapOfInfosFromReplica);
						mapOfInfosFromReplica = null;
					}
				}
			}
		}
	}

	private static void _serverRequester_doCheckMasterChecksumOnReplica (FileFolder fileFolder, Vector<WCV_ReplInfo> v) throws WTException {

		Vault replicaVault = fileFolder.getVault();
		// The folder is identified to the replica by its object id, sent together with the master
		// URL so the replica can address its reply.
		Long folderId = (Long) PersistenceHelper.getObjectIdentifier(fileFolder).getId();
		String masterUrl = ((Site) InterSvrComHelper.service.getLocalSite()).getUrl() ;

		try {
			MethodInvocationDesc mid = MethodInvocationDesc.newMethodInvocationDesc();
			mid.setTargetClass("wt.fv.tools.WCV_Replica");
			mid.setTargetMethod("_replicaServer_doCheckMasterChecksumOnReplica");

			String[] argTypes = new String[3];
			argTypes[0] = Vector.class.getName();
			argTypes[1] = String.class.getName();
			argTypes[2] = Long.class.getName();

			mid.setArgTypes(argTypes);

			Serializable[] args = new Serializable[3];
			args[0] = v;
			args[1] = masterUrl;
			args[2] = folderId;
			
			mid.setArgs(args);

			ActionShippingItem shippingItem = ShippingHelper.service.createActionShippingItem();
			shippingItem.setDesc(mid);

			String transportType = "HttpPipe";
			TransportType tstype = new TransportType();
			tstype.setTransportType(transportType);

			SiteAddress siteAddr = SiteAddress.newSiteAddress();
			String replicaUrl = replicaVault.getSite().getUrl();
			siteAddr.setAddress(replicaUrl);
			// The item is sent immediately over HttpPipe to the replica site's URL; the reply
			// arrives later through doCheckOnReplicaComplete.
			ShippingHelper.service.sendImmediateItem(shippingItem, siteAddr, tstype);
			
			MasterLog.writeLog("Processed - " + "Content verified on [ " + replicaVault.getSite().getUrl() + "]");
			
		} catch (WTPropertyVetoException e) {
			
			MasterLog.writeLog("Verification of content for replica vault failed.");
			MasterLog.logException(e);
			throw new WTException(e) ;
		}		
	}

	/**
	 * Called with the replica's results; it only stores the map for the next merge step in
	 * _server_doPendingMasterChecksums.
	 */
	public static synchronized void doCheckOnReplicaComplete (HashMap<String, WCV_BaseInfo> infos) throws WTException {
		
		MasterLog.writeLog("In doCheckOnReplicaComplete...");
		MasterLog.writeLog("Returned mapOfInfos =" + infos);
		
		mapOfInfosFromReplica = infos;		
	}
}
