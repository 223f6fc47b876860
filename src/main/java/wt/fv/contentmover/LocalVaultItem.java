/*
 * Wraps one vault content item so a content move can read its file from, or write a new file to, a
 * local file-vault mount. The constructor used sets the starting state: a persisted item to read,
 * a target vault with a stream id and sequence number for a new item, or an item together with a
 * vault. Reads go through getStoredItemFile, which finds the file under the folder's local mount,
 * checks that it exists and that its size matches the metadata, and quarantines Streamed content
 * when these checks fail. Both public store paths open a transaction, call prepareForMove to pick
 * the folder (and create the item if needed), write the file, mark the item moved and save it. Any
 * exception rolls the transaction back. getURLOfContent builds a signed pull URL on the local site
 * for the item's content.
 */
package wt.fv.contentmover;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import wt.content.QuarantinedContentManager;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FileNameUSNPool;
import wt.fv.FvFileAlreadyExists;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.FvFileDoesNotExist;
import wt.fv.FvMount;
import wt.fv.FvMountStatus;
import wt.fv.Revaultable;
import wt.fv.StandardFvService;
import wt.fv.StoreStreamListener;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.fvResource;
import wt.fv.uploadtocache.BackupedFile;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteSecurity;
import wt.intersvrcom.URLAuthenticator;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.FileIS;
import wt.wrmf.transport.Pipe;
import wt.wrmf.transport.PipeFactory;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

public class LocalVaultItem implements Item {
    /**
     * The logger is shared with ContentMover, so this class logs through the same logger as the
     * rest of the move.
     */
    private static Logger logger = ContentMover.getLogger();
    /**
     * This is the item that is read or written. It stays null after the vault-only constructor
     * until prepareForMove creates a new item.
     */
    private StoredItem sitem = null;
    /**
     * When this is null and sitem is set, prepareForMove takes the vault from the item's own
     * folder instead.
     */
    private Vault vault = null;
    /**
     * The value -1 means no stream id was given. Otherwise it is copied onto a newly created item
     * in prepareForMove.
     */
    private long targetStreamId = -1;
    /**
     * This value is passed through FileNameUSNPool when prepareForMove creates a new item. It is
     * not used anywhere else.
     */
    private long uniqueSequenceNumber = -1;
    /**
     * Only prepareForMove sets this field. The private storeStream throws while it is null, so
     * prepareForMove must run before any write.
     */
    private FileFolder activeFolder = null;
    private static final String FV_RESOURCE = "wt.fv.fvResource";
    private static final String QUARANTINE_RESOURCE =
	"wt.content.quarantineContentResource";

    /**
     * This flag is passed as the last argument to FvFileStreamWriter.storeStream on every write.
     * It defaults to false.
     */
    private boolean allowRemoveOfOldFile = false;
    
    /**
     * @return the allowRemoveOfOldFile
     */
    public boolean isAllowRemoveOfOldFile() {
        return allowRemoveOfOldFile;
    }

    /**
     * @param allowRemoveOfOldFile the allowRemoveOfOldFile to set
     */
    public void setAllowRemoveOfOldFile(boolean allowRemoveOfOldFile) {
        this.allowRemoveOfOldFile = allowRemoveOfOldFile;
    }

    /**
     * For move
     *
     * @param sitem persisted Stored Item
     * @throws WTException error during initialization
     */
    public LocalVaultItem(StoredItem sitem)
	    throws WTException {
	if (sitem == null) {
	    LocalVaultItem.logger.debug(
		    "incorrect call to constructor. i/p StoredItem must not null");
	    throw new WTException(
		    "incorrect call to constructor. i/p StoredItem must not null");
	}
	// This read-only source form leaves vault null, so a later store would reuse the item's own
	// folder and vault.
	if (!PersistenceHelper.isPersistent(sitem)) {
	    LocalVaultItem.logger.debug(
		    "incorrect call to constructor. i/p StoredItem must be persistent");
	    throw new WTException(
		    "Incorrect initialization - stored item must be already persisted");
	}
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug("LocalVaultItem created for item " +
		    sitem);
	}
	this.sitem = sitem;
    }

    /**
     * For move
     *
     * @param vault Target Vault
     * @param streamId the stream for the item
     * @param sequenceNumber unique sequence number used for the new item
     * @throws WTException error during initialization
     */
    public LocalVaultItem(Vault vault, long streamId,
            long sequenceNumber)
            throws WTException {
	// In this form sitem stays null, so prepareForMove later creates a fresh item in this vault
	// with the given stream id.
	if (vault == null) {
	    LocalVaultItem.logger.debug(
		    "incorrect call to constructor. i/p destinationVault must not null");
	    throw new WTException(
		    "incorrect call to constructor. i/p destinationVault must not null");
	}
	this.vault = vault;
        this.targetStreamId = streamId;
	this.uniqueSequenceNumber = sequenceNumber;
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug("LocalVaultItem created for vault " +
		    this.vault + " and streamId = " + this.targetStreamId);
	}
    }

    /**
     * For move
     *
     * @param sitem StoredItem being used for the move
     * @param vault Target Vault
     * @throws WTException error during initialization
     */
    public LocalVaultItem(StoredItem sitem, Vault vault)
	    throws WTException {
	if (sitem == null) {
	    LocalVaultItem.logger.debug(
		    "incorrect call to constructor. i/p StoredItem must not null");
	    throw new WTException(
		    "incorrect call to constructor. i/p StoredItem must not null");
	}
	if (vault == null) {
	    LocalVaultItem.logger.debug(
		    "incorrect call to constructor. i/p destinationVault must not null");
	    throw new WTException(
		    "incorrect call to constructor. i/p destinationVault must not null");
	}
	// A non-persistent item is accepted here and is only logged. The item's stream id becomes the
	// target stream id.
	if (PersistenceHelper.isPersistent(sitem)) {
	    LocalVaultItem.logger.debug("using existing StoredItem");
	}
	this.sitem = sitem;
	this.vault = vault;
        this.targetStreamId = sitem.getStreamId();
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug("LocalVaultItem created for item " +
			sitem + " vault " + this.vault);
	}
    }

    /**
     * Retrieve the Item
     */
    public Revaultable getItem() {
	return this.sitem;
    }

    /**
     * Retrieve the Stream
     *
     * @return the wt.wrmf.delivery.FileIS retrieved from the Item
     * @throws WTException error during retrieve
     */
    public FileIS getPayloadStreamForRemoteTransfer()
	    throws WTException {
	// The existence check, size check and quarantine handling all happen in getStoredItemFile,
	// called below.
	if (this.sitem == null) {
	    throw new WTException(
		    "Improper object initialization. Use this api only with a persisted stored item");
	}
	LocalVaultItem.logger.debug(
		"PayloadStream of type FileIS returned");
	return new FileIS(getStoredItemFile());
    }

    /**
     * Retrieve the Stream
     *
     * @return the InputStream retrieved from the Item
     * @throws WTException error during retrieve
     */
    public InputStream retrieveStream()
	    throws WTException {
	if (this.sitem == null) {
	    LocalVaultItem.logger.debug(
		    "Improper object initialization. Use this api only with a pre-existing stored item");
	    throw new WTException(
		    "Improper object initialization. Use this api only with a pre-existing stored item");
	}
	InputStream retVal = null;
	// getStoredItemFile has already confirmed that the file exists. The catch below covers the
	// case where the file still cannot be opened for reading.
	File sFile = getStoredItemFile();
	try {
	    retVal = new FileInputStream(sFile);
	    if (LocalVaultItem.logger.isDebugEnabled()) {
		LocalVaultItem.logger.debug(
			"stream retrieved successfully " + this.sitem);
	    }
	} catch (IOException io) {
	    Streamed sItem = null;
	    // Only Streamed items can be quarantined. Any other item is just logged before the common
	    // FvFileDoesNotExist is thrown.
	    if (this.sitem instanceof Streamed) {
		sItem = (Streamed) this.sitem;
	    }
	    if (sItem != null) {
		QuarantinedContentManager.getQuarantinedContentManager().
			quarantineContent_FileDNE(sItem);
		LocalVaultItem.logger.debug(
			"exception occured for streamed vault object - quarantining object " +
			this.sitem, io);
	    } else {
		LocalVaultItem.logger.debug(
			"exception occured for vault object " + this.sitem,
			io);
	    }
	    FvFileDoesNotExist ide = new FvFileDoesNotExist(FV_RESOURCE, fvResource.FILE_DOES_NOT_EXIST,
		    new Object[] {sFile.getAbsolutePath()});
            LocalVaultItem.logger.error(ide.getLocalizedMessage(), ide);
	    throw ide;
	}
	return retVal;
    }

    /**
     * Store Stream
     *
     * @param streamed the source item
     * @return StoredItem where the stream was stored
     * @throws WTException error during store
     */
    public StoredItem storeStream(Item streamed)
	    throws WTException {
	// The source stream is closed in the finally block even when the store fails. A close error is
	// only logged, so it cannot replace the store's result or exception.
	InputStream sourceStream = streamed.retrieveStream();
	try {
	    return storeStream(sourceStream);
	} finally {
	    try {
		sourceStream.close();
	    } catch (IOException ioe) {
		LocalVaultItem.logger.debug("error closing source stream", ioe);
	    }
	}
    }

    /**
     * Store Stream
     *
     * @param targetStream
     *            the InputStream against which the new stream shall be stored
     * @return StoredItem where the stream was stored
     * @throws WTException
     *             error during store
     */
    public StoredItem storeStream(InputStream targetStream)
	    throws WTException {
	long fSize = 0;
	// The file write and the database save share this one transaction, so a failure at any step
	// rolls back the metadata changes.
	Transaction trx = new Transaction();
	StoreStreamListener listener = new StoreStreamListener();
	try {
	    trx.start();
	    // The listener is registered on this transaction only, so it follows this transaction's
	    // commit or rollback. Compare the global registration in
	    // storeStreamWithGlobalTransactionListener.
	    trx.addLocalTransactionListener(listener);
	    // This must run before the private storeStream, because it sets activeFolder and may
	    // create sitem.
	    this.prepareForMove(listener);
	    storeStream(targetStream, listener);
	    // The written size is kept in a local so it can be put back on the refreshed object after
	    // commit. A size of zero leaves the refreshed value unchanged.
	    fSize = this.sitem.getFileSize();
	    try {
		// A veto from markMoved is rethrown as FvFileCanNotBeStored, so the finally block rolls
		// back.
		this.sitem.markMoved(true);
	    } catch (WTPropertyVetoException wpe) {
                throw new FvFileCanNotBeStored(wpe);
	    }
	    this.sitem = (StoredItem) PersistenceHelper.manager.save(
		    this.sitem);
	    trx.commit();
	    // Setting trx to null marks success, so the finally block skips the rollback.
	    trx = null;
	} finally {
	    if (trx != null) {
		trx.rollback();
	    }
	}
	// The refresh runs after the commit, outside the transaction. It replaces sitem with the
	// reloaded object.
	this.sitem = (StoredItem) PersistenceHelper.manager.refresh(sitem);
	if (fSize != 0) {
	    this.sitem.setFileSize(fSize);
	}
	return this.sitem;
    }

    /*
     * stores the stream to File System
     */
    private StoredItem storeStream(InputStream instream,
	    StoreStreamListener listener)
	    throws WTException {
	if (sitem == null) {
	    LocalVaultItem.logger.debug(
		    "the stored item is not set with a persisted object which " +
		    "has folder and streamid set");
	    throw new WTException(
		    "Inappropriate initialization before call to this function");
	}
	// activeFolder is checked because only prepareForMove sets it. Calling this method without
	// prepareForMove fails here.
	if (this.activeFolder == null) {
	    LocalVaultItem.logger.debug("folder not set for sitem"
		    + this.sitem);
	    throw new WTException(
		    "Improper initialization - folder not set in stored item");
	}
	LocalVaultItem.logger.debug("storing stream to sitem");
	// Passing false allows only VALID or UNKNOWN mounts for a write, so a READ_ONLY mount is
	// rejected.
	String destination = this.getMountPath(false);
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug("mount path for store is " +
		    destination);
	}
	BackupedFile fName = new BackupedFile(destination, this.sitem.getName());
	if (listener != null) {
	    LocalVaultItem.logger.debug(
		    "this is an internal call - so preparing listener for upload");
	    try {
		// If preparing the upload fails, the listener is told that the write failed before the
		// exception is rethrown.
		listener.prepareToUpload(this.sitem.getFolder(), fName,
			destination, this.sitem.getName());
	    } catch (FvFileCanNotBeStored fvce) {
		LocalVaultItem.logger.debug(
			"Error in prepareToUpload: informing listener that write has failed for folder - " +
			this.sitem.getFolder());
		listener.informWriteFailed();
		throw fvce;
	    }
	}
	FvFileStreamWriter writer = new FvFileStreamWriter();
	long fSize = 0;
	try {
	    // The writer returns the number of bytes written. That value becomes the item's file size.
	    fSize =
	            writer.storeStream(instream, fName, this.sitem.getName(), -1,
	        allowRemoveOfOldFile);
	    sitem.setFileSize(fSize);
	} catch (FvFileAlreadyExists fvfae) {
	    listener.setContentFile(null);
	    throw fvfae;
	} catch (FvFileCanNotBeStored fvce) {
	    // The listener is told of a failed write only when the writer reports a real write
	    // exception. Other store failures are rethrown without telling it.
	    if (writer.isWriteException()) {
		if (listener != null) {
		    listener.informWriteFailed();
		}
	    }
	    throw fvce;
	}
	return this.sitem;
    }

    /*
     * returns the local mount path
     */
    private String getMountPath(boolean allowReadOnly)
	    throws WTException {
	String destination = null;
	// The folder is looked up in the cache using the item's folder reference key, so sitem must
	// already have a folder reference.
	FileFolder vck = StandardFvService.getFileFolderFromCache(
		(ObjectIdentifier) (sitem.getFolderReference().getKey()));
	FvMount localMount =
	        StandardFvService.getLocalMount(vck);
	if (localMount == null) {
	    LocalVaultItem.logger.debug("could not get local mount");
	    throw new FvFileDoesNotExist(FV_RESOURCE, fvResource.NO_LOCAL_MOUNT, null);
	}
	destination = localMount.getPath();
	FvMountStatus status = localMount.getStatus();
	// Example: a READ_ONLY mount passes when allowReadOnly is true, as on the read paths, but is
	// rejected for a write.
	boolean mountIsValid = (status.equals(FvMountStatus.VALID) ||
		localMount.getStatus().equals(
                	FvMountStatus.UNKNOWN));

	if (allowReadOnly) {
	    mountIsValid = mountIsValid ||
	    status.equals(FvMountStatus.READ_ONLY);
	}

	if (mountIsValid == false) {
	    LocalVaultItem.logger.debug("mount " + destination +
		    "is not valid. Mount Status = " + status);
	    // The message key comes from the mount's actual status, so the error names the reason the
	    // mount is unusable.
	    throw new FvFileDoesNotExist(FV_RESOURCE,
		    StandardFvService.invalidMountKey(status),
                    null);
	}
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug(
		    "mount path retrieved successfully - " + destination);
	}
	return destination;
    }

    /**
     * get File for this stored item
     *
     * @return the content file of the stored item
     * @throws WTException file missing, size mismatch or invalid mount
     */
    public File getStoredItemFile()
	    throws WTException {
	Streamed sItem = null;
	if (this.sitem instanceof Streamed) {
	    sItem = (Streamed) this.sitem;
	}
	if (LocalVaultItem.logger.isDebugEnabled()) {
	    LocalVaultItem.logger.debug("get File for the StoredItem" +
		    this.sitem);
	}
	// The quarantine manager is told of the access attempt before the file is looked up.
	if (null != sItem && sItem.isQuarantined()) {
	    LocalVaultItem.logger.debug(
		    "attempt to download/fetch quarantined item " +
		    this.sitem);
	    QuarantinedContentManager.getQuarantinedContentManager().
		    onQuarantinedContentDownloadAttempt(sItem);
	}
	BackupedFile fName = new BackupedFile(getMountPath(true),
		this.sitem.getName());
	File trueFile = fName.getFirstFile();
	if (trueFile.exists()) {
	    if (sItem != null) {
		// The item's file size is overwritten with the length on disk. Example: 1000 bytes on disk
		// against 1024 in the database quarantines the item and throws REASON_FILE_SIZE_DIFF. A
		// database size of 0 skips the comparison.
		sItem.setFileSize(trueFile.length());
		if (sItem.getDbFileSize() > 0) {
		    if (sItem.getFileSize() != sItem.getDbFileSize()) {
			LocalVaultItem.logger.debug(
			    "Actual content file size does not match the size referenced in meta-data");
			QuarantinedContentManager.getQuarantinedContentManager().
				quarantineContent_SizeInconsistency(sItem);
			throw new WTException(QUARANTINE_RESOURCE,
			    "REASON_FILE_SIZE_DIFF", null);
		    }
		} else {
		    LocalVaultItem.logger.debug(
			    "meta-data file size is not set for this content.");
		}
	    }
	} else {
	    LocalVaultItem.logger.debug("file does not exist for the item "
		    + this.sitem);
	    QuarantinedContentManager.getQuarantinedContentManager().
		    quarantineContent_FileDNE(sItem);
	    FvFileDoesNotExist ide = new FvFileDoesNotExist(FV_RESOURCE, fvResource.FILE_DOES_NOT_EXIST,
		    new Object[] {trueFile.getAbsolutePath()});
            LocalVaultItem.logger.error(ide.getLocalizedMessage(), ide);
	    throw ide;
	}
	return trueFile;
    }

    /*
     * get Folder for move, get streamId for move
     */
    void prepareForMove(StoreStreamListener listener)
	    throws WTException {
	// Only whether this context value exists matters. When it is set, a read-only folder is
	// tolerated below.
	String multiThreaded = null;
	MethodContext conn = MethodContext.getContext();
	if (conn != null) {
	    multiThreaded = (String) conn.get(
		    "MULTITHREADED_REPLICATION");
	}
	/*
	 * case: existing stored item without a target vault - use its own folder
	 */
	if (this.sitem != null && this.vault == null) {
	    // The existing folder is reused, so the listener is told about the vault and about success
	    // one right after the other.
	    this.activeFolder = this.sitem.getFolder();
	    this.vault = this.activeFolder.getVault();
	    if (this.vault.isWriteEnabled() == false) {
		LocalVaultItem.logger.debug("vault is not writable" +
							this.vault);
		throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.VAULT_NOT_WRITABLE, null);
	    }
	    // A read-only folder blocks the store unless MULTITHREADED_REPLICATION is present in the
	    // method context.
	    if (this.activeFolder.isReadOnly() && multiThreaded == null) {
                LocalVaultItem.logger.debug("no active folder found for vault" + this.vault);
                throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.VAULT_NOT_WRITABLE, null);
            }
	    this.targetStreamId = this.sitem.getStreamId();
	    /*
	     * informs the listener that it is now gonna get the designated Active folder
	     */
	    listener.prepareToGetFolder(this.vault);
	    listener.informGotFolderOk();
	} else {
	    // This branch is reached when a target vault was supplied, either with no item or with an
	    // existing item that is being moved into that vault.
	    if (this.vault.isWriteEnabled() == false) {
		LocalVaultItem.logger.debug("vault is not writable" +
							this.vault);
		throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.VAULT_NOT_WRITABLE, null);
	    }
	    try {
		Vault destination = null;
		LocalVaultItem.logger.debug("creating new StoredItem");
		destination = this.vault;
		/*
		 * informs the listener that it is now gonna get the designated Active folder
		 */
		listener.prepareToGetFolder(destination);
		// The vault's current active folder becomes the destination for the write.
		this.activeFolder = StandardFvService.getActiveFolder(
			destination);
		if (this.activeFolder == null) {
		    LocalVaultItem.logger.debug(
			    "no active folder found for vault" + destination);
		    throw new FvFileCanNotBeStored(FV_RESOURCE, fvResource.NO_ACTIVE_FOLDER, null);
		}
		/*
		 * the listener has got the desired active folder
		 */
		listener.informGotFolderOk();
		// A new item is created only when none was supplied. It gets the constructor's stream id
		// and a sequence number obtained through FileNameUSNPool.
		if (this.sitem == null) {
		    this.sitem = destination.getNewStoredItemForMove();
		    this.sitem.setStreamId(this.targetStreamId);
		    this.sitem.setUniqueSequenceNumber(
		    FileNameUSNPool.getUniqueSequenceNumberForTargetItem(uniqueSequenceNumber));
		    LocalVaultItem.logger.debug("new item created");
		}
		// The folder reference is overwritten even for a supplied item, so the item points at the
		// active folder that will receive the file.
		this.sitem.setFolderReference(ObjectReference.newObjectReference(
			this.activeFolder));
		LocalVaultItem.logger.debug("prepare for move completed");
	    } catch (Exception e) {
                LocalVaultItem.logger.error(e.getLocalizedMessage(), e);
                throw new FvFileCanNotBeStored(e);
	    }
	}
    }

	@Override
    public String getURLOfContent(java.lang.Boolean useGZipPipeCompression) throws WTException {
        String serverURL = "";
        // Read-only mounts are allowed. The existence and size checks match getStoredItemFile, but
        // here the item's file size is not updated and the quarantine manager is not told of
        // download attempts.
        File trueFile = new BackupedFile(getMountPath(true), this.sitem.getName()).getFirstFile();
        if (this.sitem instanceof Streamed) {
                if (trueFile.exists()) {
                    if (((Streamed)this.sitem).getDbFileSize() > 0) {
                        if (trueFile.length() != ((Streamed)this.sitem).getDbFileSize()) {
                            logger.debug("Actual content file size does not match the size referenced in meta-data");
                            QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_SizeInconsistency((Streamed)this.sitem);
                            throw new WTException(QUARANTINE_RESOURCE, "REASON_FILE_SIZE_DIFF", null);
                        }
                    } else {
                        logger.debug("meta-data file size is not set for this content.");
                    }
                } else {
                    logger.debug("file does not exist for the item " + this.sitem);
                    QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_FileDNE((Streamed)this.sitem);
            	    FvFileDoesNotExist ide = new FvFileDoesNotExist(FV_RESOURCE, fvResource.FILE_DOES_NOT_EXIST, new Object[] {trueFile.getAbsolutePath()});
                    LocalVaultItem.logger.error(ide.getLocalizedMessage(), ide);
            	    throw ide;
                }
            }

            // The URL points at the local site, because the content lives under this server's
            // local mount.
            Site actualContentSite = InterSvrComHelper.service.getLocalSite();
            serverURL = actualContentSite.getUrl();

            if (logger.isDebugEnabled()) {
                logger.debug(" actual content Site " + actualContentSite.getName() );
                logger.debug(" Source Folder Id " + this.sitem.getFolderReference());
                logger.debug(" Source item Seq no " + this.sitem.getName());
            }

            Pipe pipe = null;
            if(useGZipPipeCompression) {
                pipe = PipeFactory.createPipe("GZIPHttpPipe");
            } else {
                pipe = PipeFactory.createPipe("HttpPipe");
            }
            // The pull method with resumption is used only when the HTTP pipe adapter supports
            // reconnection.
            String methodName = HTTPPipeAdapter.RECONN_SUPPORTED ? "performPullWithResumption" : "performPullIS";

            // Example shape: siteURL/PipeClass/performPullIS?itemId=OID&mk=PipeClass. Here
            // PipeClass is the full class name of the chosen pipe.
            serverURL = serverURL + "/" + pipe.getClass().getName() + "/" + methodName ;
            String itemId1 = PersistenceHelper.getObjectIdentifier(this.sitem).getStringValue();
            String mkSpecificRequestParam = "mk=" + pipe.getClass().getName();
            serverURL += "?itemId=" + itemId1 + "&" + mkSpecificRequestParam;
            logger.debug("Content Pull URL Of content Site : "+serverURL);
        // The finished URL is signed with null security and null site arguments before it is
        // returned.
        return URLAuthenticator.sign(serverURL, (SiteSecurity) null, (Site) null);
    }

    /**
     * Store Stream
     *
     * @param targetStream
     *            the InputStream against which the new stream shall be stored
     * @return StoredItem where the stream was stored
     * @throws WTException
     *             error during store
     */
    public StoredItem storeStreamWithGlobalTransactionListener(InputStream targetStream)
	    throws WTException {
	long fSize = 0;
	Transaction trx = new Transaction();
	StoreStreamListener listener = new StoreStreamListener();
	try {
	    trx.start();
	    // This method matches storeStream(InputStream), except that the listener is registered
	    // through the static Transaction.addTransactionListener instead of as a local listener on
	    // trx.
	    Transaction.addTransactionListener(listener);
	    this.prepareForMove(listener);
	    storeStream(targetStream, listener);
	    fSize = this.sitem.getFileSize();
	    try {
		this.sitem.markMoved(true);
	    } catch (WTPropertyVetoException wpe) {
                throw new FvFileCanNotBeStored(wpe);
	    }
	    this.sitem = (StoredItem) PersistenceHelper.manager.save(
		    this.sitem);
	    trx.commit();
	    trx = null;
	} finally {
	    if (trx != null) {
		trx.rollback();
	    }
	}
	// As in storeStream, the item is refreshed after the commit and the computed size is put back
	// only when it is nonzero.
	this.sitem = (StoredItem) PersistenceHelper.manager.refresh(sitem);
	if (fSize != 0) {
	    this.sitem.setFileSize(fSize);
	}
	return this.sitem;
    }
}
