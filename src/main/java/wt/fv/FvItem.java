/*
 * Persists a file-vault content item and moves its bytes. Storing finds the owner's vault on the
 * local site and hands the write to a local or remote vault item. Retrieving checks download
 * access and quarantine before opening the stream. Deserialization reads superclass fields first,
 * then this class's fields; readOldVersion reads one legacy layout by hand and chains other
 * versions through the superclass reader.
 */
package wt.fv;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.QuarantinedContentManager;
import wt.content.StandardContentService;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = StoredItem.class, 
 		interfaces = { Streamed.class, Replicatable.class }, 
 		versions = { 6450052307845684539L }, 
 		tableProperties=@TableProperties(oracleTableSize=OracleTableSize.HUGE,
 				compositeIndex1 = "thePersistInfo.theObjectIdentifier.id+thePersistInfo.theObjectIdentifier.classname",
 				compositeIndex2 = "thePersistInfo.createStamp+thePersistInfo.theObjectIdentifier.id"),
 		iconProperties=@IconProperties(standardIcon = "wt/clients/images/generic.gif",
 				openIcon = "wt/clients/images/generic.gif"))

public class FvItem extends _FvItem 
{
    static final long serialVersionUID = 1L;
    private static final Logger logger = LogR.getLogger("wt.fv");
    
    private static final String STRING_OF_ZEROES = "00000000000000";
    
    static
    {
    	// When FvProperties.VERBOSE is set, the shared "wt.fv" logger is opened to every level at
    	// class load, so the debug lines below appear without log configuration.
    	if (FvProperties.VERBOSE)
    		logger.setLevel(Level.ALL);
    }

	// Handles stream versions other than the current one. The hand-read legacy layout holds file
	// size, folder reference and unique sequence number, in that order. A property veto is logged
	// and rethrown as IOException so readers see a stream error.
	@Override
	boolean readOldVersion(ObjectInput input, long version, boolean forceSuper, boolean oldVersion)
			throws IOException, ClassNotFoundException {
		boolean returnValue = true;
		if (version == 8372224463846607071L)
		{
			//do old read
			setFileSize(input.readLong());
			try {
				setFolderReference((ObjectReference)input.readObject());
				setUniqueSequenceNumber(input.readLong());
			} catch (WTPropertyVetoException ex)
			{
				logger.error(ex.getLocalizedMessage(),ex);
				throw new IOException(ex.getLocalizedMessage());
			}
			
		}
		else
		{
			// oldVersion is true when this call is already the nested read started below, so an
			// unknown version at that depth is rejected instead of chaining again.
			if (oldVersion)
			{
				//have we ended up with an unsupported version
				throw new InvalidClassException(CLASSNAME,
		                 "Local class not compatible:" +
		                 " stream classdesc externalizationVersionUID=" + version +
		                 " local class externalizationVersionUID=" + 6450052307845684539L);
			}
			else
			{
				// The superclass reader gets the first try. If it accepted a version other than
				// the current one and superclass fields were not forced, the next long is read as
				// this class's own version and fed back through readVersion with oldVersion true.
				returnValue = super_readVersion_FvItem(this, input, version, false, false); 	
	   	    	if (returnValue && !forceSuper && version != 6450052307845684539L) {
					this.readVersion(this, input, input.readLong(), false, true);
				}
			}
		}
		return returnValue;
	}

	public static FvItem newFvItem() throws WTException
	{
		FvItem fvItem = new FvItem();
		fvItem.initialize();
		return fvItem;
	}

	@Override
	public Streamed storeStream(ContentHolder owner, ApplicationData existingData,
			InputStream inStream) throws WTException {

		FvVault vault = (FvVault)StandardFvService.getVault ((ContentHolder) owner, InterSvrComHelper.service.getLocalSite (), FvVault.class.getName ());

		logger.debug("DEBUG: storeFile: The Vault is:"+(vault != null ? vault.getName() : null));
		
        // A found vault must be write-enabled, and a missing vault fails with NO_ACTIVE_FOLDER, so
        // nothing is stored without a writable vault.
        if( vault != null && !vault.isWriteEnabled() ) {
            // vault Must be write enabled to be able to store the file
            throw new FvFileCanNotBeStored ( "wt.fv.fvResource", fvResource.VAULT_NOT_WRITABLE, null );
        }
        if( vault == null )
            throw new FvFileCanNotBeStored ( "wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null );

		FvItem o;
		// A local-master site writes through LocalVaultItem, any other site through
		// RemoteVaultItem; the returned Streamed is cast back to FvItem.
		o = (FvItem) (vault.getSite().isLocalMaster() ? new LocalVaultItem(this, vault)
				: new RemoteVaultItem(this, vault)).storeStream(inStream);
		return o;
	} 

	public InputStream retrieveStream() throws WTException {
		Long repid = getPersistInfo().getObjectIdentifier().getId();
		InputStream inStream;
		// Access is checked by object id before quarantine handling or opening a stream; a failed
		// check throws and nothing is read.
		StandardContentService.checkDownloadAccess(repid);

		/**
		 * Check and invoke the quarantine handling if needed.
		 */
		if (this.isQuarantined()) {
			QuarantinedContentManager.getQuarantinedContentManager()
					.onQuarantinedContentDownloadAttempt(this);
		}
		inStream = this.retrieveStreamCommon(logger);

		if (repid != null) {
			ContentServerHelper.service.checkPropAndDispatchReadContentEvent(repid);
		}
		return inStream;
	}

	public void removeStream() throws WTException {
		PersistenceHelper.manager.delete ( this );
	} 
	
	// With no object identifier the result is the empty string. For id <oid>, site S, vault V,
	// folder F and name N it is "<oid>::|S|V|F|N".
	public String getInternalStorageLocation () throws WTException
	{
		String location = "";
        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier (this);
        if (oid != null)
		{
			location =  location + oid.toString() + "::";
	
			String folderPath = getFolder().getName();
			String vaultName = getFolder().getVault().getName();
			String machineName  = getFolder().getVault().getSite().getName();
	
			location =  location + "|" + machineName + "|" + vaultName + "|" + folderPath + "|" + getName();
        }
		
		return location;
	}
	
	@Override
	boolean readVersion6450052307845684539L(ObjectInput input, long version, boolean forceSuper)
			throws IOException, ClassNotFoundException {
		
		if (!forceSuper) 
		{
			super_readExternal_FvItem( input);
		}
		
		quarantined = input.readBoolean() ;
		streamId = input.readLong();    
         
        // DB_FILE_SIZE and FILE_SIZE are not read for PDS in current version.
         if (!(input instanceof PDSObjectInput)) {
        	 // read DB_FILE_SIZE column.
        	 dbFileSize = input.readLong();
        	 // read FILE_SIZE column.
        	 fileSize = input.readLong();
        }

		return true ;
	}

}
