/*
 * Sends content reads, content replacement and command execution either to the local server or to
 * the remote master site, depending on where an ApplicationData's stored content lives. Local
 * paths create a ContentReader by class name and feed it the content stream, or move local files
 * into a vault or the database inside one transaction. Remote paths build a MethodInvocationDesc
 * that names a replica-service method with matching type-name and argument arrays, ship it through
 * sendShippingItem, and deserialize the reply. Every remote call puts a "readtimeout" entry into
 * the current MethodContext before sending and removes it in a finally block. The remote
 * multi-file upgrade first creates stored items, has the remote site move the files, and then
 * updates content records locally, deleting the created items if any step fails.
 */
package wt.content.upgrade;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.StandardContentService;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fv.FileFolder;
import wt.fv.FvProperties;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.contentmover.ContentMover;
import wt.fv.contentmover.LocalFileItem;
import wt.fv.contentmover.LocalFileToDBMover;
import wt.fv.contentmover.LocalFileToLVMover;
import wt.fv.master.StandardMasterService;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.StandardInterSvrComService;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.AlertItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;

/**
 * This class provides static methods which can be used to make remote/local calls based on where
 * the master content is stored.
 *
 */

public class ContentUpgradeHelper {

	/**
	 * Used as the logger name.
	 */
	static final String CLASSNAME = ContentUpgradeHelper.class.getName();
	/**
	 * Target class named in remote invocations; it is sent as a string, and this class never loads
	 * it.
	 */
	static final String REMOTE_CLASS_NAME =
			"wt.fv.replica.StandardReplicaService"; //$NON-NLS-1$
	/**
	 * Remote method that runs a ContentReader against content stored on the remote site.
	 */
	static final String REMOTE_METHOD_NAME = "remoteContentAccess"; //$NON-NLS-1$
	/**
	 * Remote method that runs a ContentUpgradeCommand on the remote master.
	 */
	static final String REMOTE_CMD_METHOD_NAME = "remoteExecuteCommand"; //$NON-NLS-1$

	static final String REMOTE_MULTI_FILE_MOVE_CLASS_NAME =
			"wt.fv.replica.StandardReplicaService";
	/**
	 * Remote method that moves several uploaded files into a vault on the remote site in one call.
	 */
	static final String REMOTE_MULTI_FILE_MOVE_METHOD_NAME = "localMultiFileMove"; //$NON-NLS-1$

	private static Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Content in the database (StreamData) is read locally. A StoredItem whose vault site is the
	 * local master is also read locally. Any other content is read on the vault's site through
	 * callRemoteMethod. The result is whatever the named ContentReader returns.
	 */
	public static Serializable readAndUpdateContent(ApplicationData data, String clzContentReader) throws WTException {
		Streamed content = null;

		Site remoteSite = null;
		logger.debug("Determining if a local or remote call is required");
		// Only StreamData and StoredItem are handled below; any other Streamed fails the
		// StoredItem cast in the else branch.
		content = (Streamed) data.getStreamData().getObject();
		//check if this is a StreamData which may be present on local master even if its remote(remote cluster).
		if (content instanceof StreamData) {
			logger.debug("Master content is streamdata,making local call");
			ContentReader reader = createContentReader(clzContentReader);
			InputStream input = ContentServerHelper.service.findContentStream(data);
			return invokeReaderLocal(reader, input);
		} else {
			StoredItem storeditem = (StoredItem) content;
			FileFolder folder = storeditem.getFolder();
			logger.debug("Folder for item is " + folder);
			// The site is found through the chain item → folder → vault → site.
			Vault volume = (Vault) folder.getVault();
			remoteSite = volume.getSite();
			logger.debug("Site of item is " + remoteSite);

			if (remoteSite.isLocalMaster()) {
				logger.debug("Master content is present on local master,making local call");
				InputStream input = ContentServerHelper.service.findContentStream(data);
				ContentReader reader = createContentReader(clzContentReader);
				return invokeReaderLocal(reader, input);
			} else {
				// The remote side identifies the item by its folder id and unique sequence number;
				// the file size is sent as the reference size.
				Long uniquesequence = storeditem.getUniqueSequenceNumber();
				Long sizeinbytes = data.getFileSize();

				return callRemoteMethod(Long.valueOf(folder.getPersistInfo().getObjectIdentifier().getId()), uniquesequence, sizeinbytes, clzContentReader, remoteSite, REMOTE_CLASS_NAME, REMOTE_METHOD_NAME);
			}
		}

	}

	/**
	 * Will try and first stream locally to see if content is present on local master, if present will make a local call.
	 * @param data
	 * @param clzContentReader
	 * @return
	 * @throws WTException
	 */
	public static Serializable readContent(ApplicationData data,
			String clzContentReader) throws WTException {
		// Unlike readAndUpdateContent, this asks for a local stream first instead of checking the
		// vault's site. A null result is taken to mean the content is only on the remote site.
		logger.debug("Trying to find local content stream");
		InputStream foundlocally = ContentServerHelper.service.findLocalContentStream(data);
		if (foundlocally != null) {
			logger.debug("Found local content stream , will instantiate a local RemoteContentReader");
			ContentReader reader = createContentReader(clzContentReader);
			return invokeReaderLocal(reader, foundlocally);
		} else {
			logger.debug("Local content stream was not found , item must be remote, going to make remote call");
			// Reaching this branch assumes the content is a StoredItem; StreamData here would fail
			// the cast.
			StoredItem item = (StoredItem) data.getStreamData().getObject();

			FileFolder folder = item.getFolder();
			Long folderoid = folder.getPersistInfo().getObjectIdentifier().getId();

			Vault volume = (Vault) folder.getVault();
			Site remotesite = volume.getSite();
			Long uniquesequence = Long.valueOf(item.getUniqueSequenceNumber());
			Long sizeinbytes = Long.valueOf(data.getFileSize());
			return callRemoteMethod(folderoid, uniquesequence, sizeinbytes, clzContentReader, remotesite, REMOTE_CLASS_NAME, REMOTE_METHOD_NAME);
		}
	}


	/**
	 * Will call the corresponding local/remote implementation depending on where the master is located.
	 * @param data current ApplicationData to use
	 * @param fileList list of FileData objects, check FileData class for further info
	 * @param localPooled if this object content has local cluster
	 * @throws WTException
	 * @return Array of ApplicationData objects whose content has been updated with the provided FileData.
	 */
	public static ApplicationData[] upgradeContent(ContentHolder holder,
			ApplicationData data,
			LinkedHashMap<ApplicationData, FileData> applicationData,
			boolean localPooled) throws WTException {

		// For StreamData the volume stays null, and localContentUpgrade treats a null volume as
		// "store in the database".
		Streamed content = (Streamed) data.getStreamData().getObject();
		Vault volume = null;
		if (content instanceof StreamData) {
			volume = null;
		} else {
			StoredItem item = (StoredItem) content;
			FileFolder folder = item.getFolder();
			volume = (Vault) folder.getVault();

		}
		// The route is chosen by the content's isLocal flag, not by comparing sites.
		if (content.isLocal()) {
			return localContentUpgrade(holder, volume, applicationData, localPooled);
		} else {
			return remoteContentUpgrade(holder, volume, applicationData, localPooled);
		}
	}

	/**
	 * Moves each entry's local file into the given vault, or into the database when volume is
	 * null, and then replaces that ApplicationData's content. All updates share one transaction,
	 * so a failure on any entry rolls back every earlier update. The output follows the map's
	 * insertion order. Example: entries {A→f1, B→f2} return [A', B'].
	 */
	private static ApplicationData[] localContentUpgrade(ContentHolder holder, Vault volume, LinkedHashMap<ApplicationData, FileData> applicationData,
			boolean localPooled) throws WTException {
		boolean addedto_lv = (volume == null ? false : true);
		// If the service is missing, the method fails before any transaction starts.
		StandardContentService contentservice = (StandardContentService) ManagerServiceFactory.getDefault().getManager(StandardContentService.class);
		if (contentservice == null) {
			throw new WTException("Failed to get StandardContentService");
		}
		List<ApplicationData> listReturn = new ArrayList<ApplicationData>(applicationData.size());
		Transaction tx = new Transaction();
		try {
			tx.start();
			for (ApplicationData appData : applicationData.keySet()) {
				FileData value = applicationData.get(appData);
				LocalFileItem frominfo = new LocalFileItem(value.getFileName());
				ContentMover mover = null;
				if (addedto_lv) {
					mover = new LocalFileToLVMover(frominfo, volume);
				} else {
					mover = new LocalFileToDBMover(frominfo);
				}
				// The mover copies the file named by the FileData and returns the new stored
				// content that updateContent links to the ApplicationData.
				Streamed content = (Streamed) mover.move();
				ApplicationData newAppData = contentservice.updateContent(holder, appData, (Streamed) content, localPooled);
				listReturn.add(newAppData);

			}
			tx.commit();
			// Clearing tx after the commit stops the finally block from rolling back. If any step
			// throws, tx is still set and gets rolled back.
			tx = null;
		} catch (Exception wte) {
			logger.error("Failed to update content ", wte);
			// Every exception, even an existing WTException, is wrapped in a new WTException.
			throw new WTException(wte);
		} finally {
			if (tx != null) {
				tx.rollback();
			}
		}
		return (ApplicationData[]) listReturn.toArray(new ApplicationData[0]);
	}

	/**
	 * Runs in three phases. It creates stored items in the vault, asks the vault's remote site to
	 * move the files into them, and then updates the content records in a local transaction. A
	 * failure in either of the last two phases deletes the created stored items.
	 */
	private static ApplicationData[] remoteContentUpgrade(ContentHolder holder, Vault volume,
			LinkedHashMap<ApplicationData, FileData> applicationData,
			boolean localPooled) throws WTException {

		// Vaults on the local master must use localContentUpgrade.
		if (volume.getSite().isLocalMaster()) {
			//this should never be the case
			throw new WTException("This method should never be called for local items ");
		}
		Site remoteSite = volume.getSite();
		Long volumeId = volume.getPersistInfo().getObjectIdentifier().getId();
		// Creates one stored item per map entry. persistables[idx] is paired with the idx-th entry
		// in iteration order.
		Persistable[] persistables = StandardFvService.getStoredItemObjectsForVault(volume, applicationData.size());
		boolean doRollback = false;
		ApplicationData[] updatedData = new ApplicationData[applicationData.size()];
		MultiFileMoveResult localMoveResult = null;
		try {
			// These five arrays are parallel: position idx in each describes the same file, and
			// the remote method reads them that way.
			String[] fileLocations = new String[applicationData.size()];
			String[] identities = new String[applicationData.size()];
			Long[] folderIds = new Long[applicationData.size()];
			Long[] USNs = new Long[applicationData.size()];
			Long[] streamIds = new Long[applicationData.size()];
			int idx = 0;
			for (ApplicationData appData : applicationData.keySet()) {
				FileData fData = applicationData.get(appData);
				// Starts with the original ApplicationData; it is replaced by the updated one
				// after the remote move succeeds.
				updatedData[idx] = appData;
				fileLocations[idx] = fData.getFileName();
				identities[idx] = fData.getIdentity();
				StoredItem obj = (StoredItem) persistables[idx];
				FileFolder folder = obj.getFolder();
				ObjectIdentifier folderId = folder.getPersistInfo().getObjectIdentifier();
				folderIds[idx] = folderId.getId();
				USNs[idx] = obj.getUniqueSequenceNumber();
				streamIds[idx] = obj.getStreamId();
				idx++;
			}
			//call moveFileLocally on remote server
			localMoveResult = moveFilesLocallyOnRemoteServer(remoteSite, fileLocations, identities,
					folderIds, USNs, streamIds, volumeId);
			// A failure reported by the remote side marks the items for deletion; the outer catch
			// wraps this exception.
			if (localMoveResult.isErrorOccured()) {
				doRollback = true;
				throw new WTException("Error in moveFilesLocallyOnRemoteServer");
			}
			Transaction tx = new Transaction();
			try {
				tx.start();
				// ccd[i] is matched to updatedData[i] by position, which relies on the remote
				// result keeping the order of fileLocations.
				CachedContentDescriptor[] ccd = localMoveResult.getDescriptors();
				for (int i = 0; i < updatedData.length; i++) {
					updatedData[i] = ContentServerHelper.service.updateContent(holder, updatedData[i], ccd[i], localPooled);

				}
				tx.commit();
				// Clearing tx after the commit stops the inner finally from rolling back a
				// committed transaction.
				tx = null;
			} catch (Throwable t) {
				doRollback = true;
				// The rethrow goes to the outer catch, which logs it and wraps it in a
				// WTException.
				throw t;

			} finally {
				if (tx != null) {
					tx.rollback();
				}
			}
		} catch (Throwable t) {
			doRollback = true;
			logger.error("remoteContentUpgrade failed", t);
			throw new WTException(t);
		} finally {
			// Folders reported as failing are marked read-only whether the upgrade succeeded or
			// not.
			if (localMoveResult != null && localMoveResult.isFolderError()) {
				StandardMasterService.markFolderReadOnly(localMoveResult.getFoldersToMarkReadonly(), localMoveResult.getRootFoldersToMarkReadOnly());
			}
			// Deletes the stored items created earlier so no orphan items remain after a failure.
			if (doRollback && persistables != null) {
				deleteItems(persistables);
			}
		}
		return updatedData;
	}

	private static void deleteItems(Persistable[] persistables) throws WTException {
		// Collecting the items into one set lets them all be deleted with a single persistence
		// call.
		WTHashSet set = new WTHashSet();
		for (Persistable p : persistables) {
			set.add(p);
		}
		PersistenceHelper.manager.delete(set);
	}

	/**
	 * Sends seven arguments in this fixed order: file locations, identities, folder ids, USNs,
	 * stream ids, volume id, local master URL. The remote localMultiFileMove must accept them in
	 * the same order and of the same types.
	 */
	private static MultiFileMoveResult moveFilesLocallyOnRemoteServer(Site remoteSite,
			String[] fileLocations,
			String[] identities, Long[] folderIds, Long[] uniquesequenceNos, Long[] streamIds, Long volumeId) throws WTException {
		MethodContext context = MethodContext.getContext();
		Object obj = null;
		try {

			//Get the remote invication description
			MethodInvocationDesc description = MethodInvocationDesc.newMethodInvocationDesc();

			logger.debug("Class and method to invoke remotely " + REMOTE_MULTI_FILE_MOVE_CLASS_NAME + "." + REMOTE_MULTI_FILE_MOVE_METHOD_NAME);
			description.setTargetClass(REMOTE_MULTI_FILE_MOVE_CLASS_NAME);
			description.setTargetMethod(REMOTE_MULTI_FILE_MOVE_METHOD_NAME);

			String localMasterURL = StandardInterSvrComService.MASTER_URL;
			// Type names come from the runtime classes. For example, fileLocations gives
			// "[Ljava.lang.String;", folderIds gives "[Ljava.lang.Long;", and volumeId gives
			// "java.lang.Long".
			String strls_array_name = fileLocations.getClass().getName();
			String strls_ident_array_name = identities.getClass().getName();
			String strls_folderoid_array = folderIds.getClass().getName();
			String strls_usn_array = uniquesequenceNos.getClass().getName();
			String strls_streamid_array = streamIds.getClass().getName();
			String longname = volumeId.getClass().getName();
			String strlForm = localMasterURL.getClass().getName();

			// types[k] describes values[k], so the two arrays must keep the same order.
			String[] types = new String[] { strls_array_name, strls_ident_array_name,
					strls_folderoid_array, strls_usn_array, strls_streamid_array, longname, strlForm };

			Serializable[] values = new Serializable[] { fileLocations, identities, folderIds, uniquesequenceNos, streamIds,
					volumeId, localMasterURL };

			description.setArgTypes(types);
			description.setArgs(values);

			ActionShippingItem itemToShip = ShippingHelper.service.createActionShippingItem();
			itemToShip.setDesc(description);
			// Without a method context, no timeout entry is set and the send uses whatever default
			// applies.
			if (context != null) {
	    		context.put("readtimeout", FvProperties.REMOTE_ITEM_TIMEOUT);
			}
			Serializable value = sendShippingItem(itemToShip, remoteSite);
			// Any reply that is not a MultiFileMoveResult throws an unchecked ClassCastException,
			// which the veto catch below does not wrap.
			return (MultiFileMoveResult) value;
		} catch (WTPropertyVetoException e) {
			logger.debug("Property veto exception", e);
			throw new WTException(e);
		} finally {
    		if (context != null) {
    			// Removing the entry in finally keeps this timeout from affecting later calls made
    			// in the same method context.
    			context.remove("readtimeout");
    		}
		}
	}

	/**
	 * Will create a ContentReader object based on the input string
	 * @param clzContentReader
	 * @return
	 */
	private static ContentReader createContentReader(
			String clzContentReader) throws WTException {

		try {
			// The named class must be loadable here, have a no-argument constructor usable by
			// newInstance, and implement ContentReader. Any failure, including the cast, becomes a
			// WTException.
			Class<?> clz = Class.forName(clzContentReader);
			ContentReader reader = (ContentReader) clz.newInstance();
			return reader;
		} catch (Throwable t) {
			logger.error("Failed to create Content Reader ", t);
			throw new WTException(t, "Failed tp instantiate RemoteContentReader");
		}
	}

	/**
	 *
	 * @param input inputStream to be read
	 * @return whatever object that the reader returns
	 * @throws WTException
	 */
	private static Serializable invokeReaderLocal(ContentReader reader, InputStream input)
			throws WTException {

		InputStream input_stream = input;
		// Both null checks run before the try, so a null reader leaves a non-null input stream
		// open.
		if (input_stream == null) {
			throw new WTException("InputStream should not be null");
		}
		if (reader == null) {
			throw new WTException("ContentReader should not be null");
		}
		Object returnVal = null;
		try {
			// The stream is closed in finally whether or not the reader succeeds. A failure to
			// close is only logged, so it cannot hide the reader's result or exception.
			returnVal = reader.readContent(input_stream);
			// A result that is not Serializable throws ClassCastException after the stream is
			// closed.
			return (Serializable) returnVal;

		} finally {
			try {
				if (input_stream != null) {
					input_stream.close();
				}
			} catch (Exception e) {
				logger.error("Failed to close stream", e);
			}
		}

	}

	/**
	 * Make a remote call to s replica service remote method defined by the arguments.
	 * @param folderoid oid of the folder of the stored item
	 * @param usn usn of the stored item
	 * @param refsize file size of the Application Data object
	 * @param clzContentReader class name of the ContentReader implmemntation
	 * @param remoteSite remote site
	 * @param helperClass remote class
	 * @param helperMethod remote method to make the call
	 * @return Object
	 * @throws WTException
	 */
	static Serializable callRemoteMethod(Long folderoid, Long usn, Long refsize, String clzContentReader,
			Site remoteSite, String helperClass, String helperMethod) throws WTException {

		// The remote method receives reader class name, usn, folder oid, refsize and master URL,
		// in that order.
		if (logger.isDebugEnabled()) {
			logger.debug("Calling remote method with arguments ");
			logger.debug("Folder id = " + folderoid);
			logger.debug("USN = " + usn);
			logger.debug("Refsize = " + refsize);
			logger.debug("clzRemoteContentClass =" + clzContentReader);
			logger.debug("remoteSite =" + remoteSite);
			logger.debug("helperClass =" + helperClass);
			logger.debug("helperMethod =" + helperMethod);
		}
		Object o = null;
		MethodContext context = MethodContext.getContext();
		try {

			//Get the remote invication description
			MethodInvocationDesc description = MethodInvocationDesc.newMethodInvocationDesc();
			logger.debug("Class and method to invoke remotely " + helperClass + "." + helperMethod);
			description.setTargetClass(helperClass);
			description.setTargetMethod(helperMethod);

			String ste = clzContentReader.getClass().getName();
			// The local names here do not match their contents: strFolderOid holds the type name
			// of usn and strDocOid that of folderoid. types is matched to values only by position.
			String strFolderOid = usn.getClass().getName();
			String strDocOid = folderoid.getClass().getName();
			String strRefSize = refsize.getClass().getName();
			String localMasterURL = StandardInterSvrComService.MASTER_URL;
			String strlForm = localMasterURL.getClass().getName();


			String[] types = new String[] { ste, strFolderOid, strDocOid, strRefSize, strlForm };

			Serializable[] values = new Serializable[] { clzContentReader, usn, folderoid, refsize, localMasterURL };

			description.setArgTypes(types);
			description.setArgs(values);

			ActionShippingItem itemToShip = ShippingHelper.service.createActionShippingItem();
			itemToShip.setDesc(description);


			// The timeout value comes from FvProperties and applies to the send below; finally
			// removes it again.
			if (context != null) {
				logger.debug("Read time out value " + FvProperties.REMOTE_ITEM_TIMEOUT);
				context.put("readtimeout", FvProperties.REMOTE_ITEM_TIMEOUT);
			}
			Serializable value = sendShippingItem(itemToShip, remoteSite);
			return value;
		} catch (WTPropertyVetoException wpve) {
			logger.debug("Property veto exception", wpve);
			throw new WTException(wpve);
		} finally {
			if (context != null) {
				context.remove("readtimeout");
			}
		}
	}

	/**
	 * Send this item out using ShippingHelper
	 * @param itemToShip
	 * @param remoteSite
	 * @return
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */
	private static Serializable sendShippingItem(ActionShippingItem itemToShip, Site remoteSite)
			throws WTPropertyVetoException, WTException {
		Object o = null;
		// The item is addressed to the remote site's URL; the transport type is left unset.
		SiteAddress address = SiteAddress.newSiteAddress();
		// Create TransportType
		TransportType xportType = TransportType.newTransportType();
		address.setAddress(remoteSite.getUrl());
		xportType.setTransportType(null);
		InputStream result = null;
		try {
			logger.debug("Going to invoke remote method at " + remoteSite.getName());
			result = ShippingHelper.service.sendImmediateItem(itemToShip,
					address, xportType, 1);
			// The reply is read as serialized objects. If the first one is an AlertItem, the
			// remote call failed and its alert is thrown.
			ObjectInputStream obj_stream = new ObjectInputStream(result);
			Object obj = obj_stream.readObject();
			if (obj instanceof AlertItem) {
				AlertItem item = (AlertItem) obj;
				logger.error("The invocation of the item on the remote site failed");
				throw item.getAlert();

			} else {
				// Otherwise the return value is read as the next object, through a new
				// ObjectInputStream on the same stream.
				obj_stream = new ObjectInputStream(result);
				o = obj_stream.readObject();
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Return value = " + o);
			}
			return (Serializable) o;
		} catch (Throwable t) {
			logger.debug("remote invocation failed", t);
			// WTExceptions, including a thrown alert that is one, pass through unchanged; anything
			// else is wrapped.
			throw (t instanceof WTException ? (WTException) t : new WTException(t));
		} finally {
			try {
				if (result != null) {
					// The reply stream is closed on every path; a failure to close is only logged.
					result.close();
				}
			} catch (Exception e) {
				logger.error("Failed to close stream", e);
			}
		}
	}

	/**
	 * The return will be the site where the content is stored, in the case
	 * of a remotely stored document this will be where the vault is.
	 * @param applicationData current ApplicationData object
	 * @return site, may not return null
	 */
	public static Site getMasteredSite(ApplicationData applicationData) throws WTException {
		Site returnSite = null;
		Object obj = null;
		boolean previous = false;
		try {
			// Access enforcement is turned off so the lookup of folder, vault and site is not
			// blocked by the current user's permissions. The previous setting is restored in
			// finally.
			previous = SessionServerHelper.manager.setAccessEnforced(false);
			Streamed content = (Streamed) applicationData.getStreamData().getObject();
			// Database content, or content flagged as local, maps to the local site; anything else
			// maps to its vault's site.
			if ((content instanceof StreamData) || (content.isLocal())) {
				returnSite = InterSvrComHelper.service.getLocalSite();
			} else {
				StoredItem storeditem = (StoredItem) content;
				FileFolder folder = storeditem.getFolder();
				Vault volume = (Vault) folder.getVault();
				returnSite = volume.getSite();
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(previous);
		}
		return returnSite;
	}

	/**
	 * If the site is the local master then the operation will be executed locally, otherwise the command is wrapped
	 * inside a remote method invocation and executed on the Master.
	 * @param site site which will do the command
	 * @param command
	 * @return whatever is returned by the command after execution
	 * @throws Exception
	 */
	public static Serializable executeCommand(Site site, ContentUpgradeCommand command) throws Exception {

		// On the local master the command runs in this server. Otherwise it is serialized and run
		// on the given site through remoteExecuteCommand.
		if (site.isLocalMaster()) {
			return command.execute();
		} else {
			return callRemoteMethod(site, REMOTE_CLASS_NAME, REMOTE_CMD_METHOD_NAME, command);

		}

	}

	/**
	 *
	 * @param remoteSite remote site to run the command
	 * @param helperClass Class which has the method wrapping executeCommand
	 * @param helperMethod method to run on the remote master
	 * @param command command to execute
	 * @return whatever is returned by the command
	 * @throws WTException
	 */
	static Serializable callRemoteMethod(Site remoteSite, String helperClass, String helperMethod, ContentUpgradeCommand command) throws WTException {

		// Sends only two arguments, the command and the local master URL.
		if (logger.isDebugEnabled()) {
			logger.debug("Calling remote method with arguments ");
			logger.debug("remoteSite =" + remoteSite);
			logger.debug("helperClass =" + helperClass);
			logger.debug("helperMethod =" + helperMethod);
		}
		Object o = null;
		MethodContext context = MethodContext.getContext();
		try {

			//Get the remote invication description
			MethodInvocationDesc description = MethodInvocationDesc.newMethodInvocationDesc();
			logger.debug("Class and method to invoke remotely " + helperClass + "." + helperMethod);
			description.setTargetClass(helperClass);
			description.setTargetMethod(helperMethod);

			// The declared type name ContentUpgradeCommand is used instead of the command's
			// runtime class, so the remote parameter type matches for every subclass.
			String ste = ContentUpgradeCommand.class.getName();

			String localMasterURL = StandardInterSvrComService.MASTER_URL;
			String strlForm = localMasterURL.getClass().getName();


			String[] types = new String[] { ste, strlForm };

			Serializable[] values = new Serializable[] { command, localMasterURL };

			description.setArgTypes(types);
			description.setArgs(values);

			ActionShippingItem itemToShip = ShippingHelper.service.createActionShippingItem();
			itemToShip.setDesc(description);


			// The same timeout handling as the other remote calls: set before sending, removed in
			// finally.
			if (context != null) {
				logger.debug("Read time out value " + FvProperties.REMOTE_ITEM_TIMEOUT);
				context.put("readtimeout", FvProperties.REMOTE_ITEM_TIMEOUT);
			}
			Serializable value = sendShippingItem(itemToShip, remoteSite);
			return value;
		} catch (WTPropertyVetoException wpve) {
			logger.debug("Property veto exception", wpve);
			throw new WTException(wpve);
		} finally {
			if (context != null) {
				context.remove("readtimeout");
			}
		}
	}


}
