/*
 * Persistable stored item for content held in a replica vault, with quarantine, upload-in-progress
 * and file size state. storeStream writes a new, not yet persisted item through a LocalVaultItem
 * into the local site's default replica vault; retrieveStream checks download access, notifies the
 * quarantine manager when needed, reads the content and dispatches a read event. removeStream
 * first records a ReplicatedItem footprint for the stream and then deletes this item. readVersion
 * restores the persisted fields from the serialized form.
 */
package wt.fv.master;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InputStream;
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
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fv.StandardFvService;
import wt.fv.StoredItem;
import wt.fv.contentmover.LocalVaultItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
 * The annotation generates the _MasteredOnReplicaItem superclass, including the uploadInProgress
 * flag with a false default and a composite index on creation stamp plus object id.
 */
@GenAsPersistable(superClass=StoredItem.class, interfaces={wt.content.Streamed.class}, versions={-194249579492488510L}, tableProperties=@TableProperties(compositeIndex1="thePersistInfo.createStamp+thePersistInfo.theObjectIdentifier.id"), 
  properties={@GeneratedProperty(name="uploadInProgress", type=boolean.class, initialValue="false")})
public class MasteredOnReplicaItem
  extends _MasteredOnReplicaItem
{
  static final long serialVersionUID = 1L;
  
  private static final Logger logger = LogR.getLogger("wt.fv.master");
  
  static { if (MasterProperties.VERBOSE) {
      logger.setLevel(Level.ALL);
    }
  }
  
































  // initialize must run before the new item is used, which is why callers go through this factory.
  public static MasteredOnReplicaItem newMasteredOnReplicaItem()
    throws WTException
  {
    MasteredOnReplicaItem masteredOnReplicaitem = new MasteredOnReplicaItem();
    
    masteredOnReplicaitem.initialize();
    
    return masteredOnReplicaitem;
  }
  

  public Streamed storeStream(ContentHolder contentholder, ApplicationData applicationdata, InputStream inputstream)
    throws WTException
  {
    ContentHolder contentholder_instance = null;
    ApplicationData applicationdata_instance = null;
    
    Streamed streamed = null;
    // Storing is allowed only once, before the item is persisted; a persisted item throws
    // "Unsupported Operation".
    if (!PersistenceHelper.isPersistent(this))
    {

      ReplicaVault replicavault = StandardFvService.getDefaultReplicaVault(InterSvrComHelper.service.getLocalSite());
      streamed = (Streamed) new LocalVaultItem(this, replicavault).storeStream(inputstream);
    }
    else
    {
      throw new WTException("Unsupported Operation");
    }
    
    return (MasteredOnReplicaItem)streamed;
  }
  


  public InputStream retrieveStream()
    throws WTException
  {
    Long id = getPersistInfo().getObjectIdentifier().getId();
    // The access check runs before any content is read, so a refused download reads nothing.
    StandardContentService.checkDownloadAccess(id);
    if (isQuarantined())
    {
      // The quarantine manager is notified, and the read continues if that call returns normally.
      QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt(this);
    }
    
    InputStream inputStream = retrieveStreamCommon(logger);
    // The read event is dispatched only after the stream has been opened and only when the item
    // has an id.
    if (id != null)
    {




      ContentServerHelper.service.checkPropAndDispatchReadContentEvent(id);
    }
    return inputStream;
  }
  




  public void removeStream()
    throws WTException
  {
    // The footprint keeps the stream id, folder and sequence number after this row is deleted; if
    // creating it fails, the error is logged and the delete still runs.
    createsReplicatedItemFootprint();
    PersistenceHelper.manager.delete(this);
  }
  


  public String getInternalStorageLocation()
    throws WTException
  {
    // Example result: "<object id>::|siteName|vaultName|folderName|itemName"; an item with no
    // object identifier gives an empty string.
    ObjectIdentifier oId = PersistenceHelper.getObjectIdentifier(this);
    String locationString = "";
    if (oId != null)
    {
      locationString = locationString + oId.toString() + "::";
      String folderName = getFolder().getName();
      String vaultName = getFolder().getVault().getName();
      String siteName = getFolder().getVault().getSite().getName();
      locationString = locationString + "|" + siteName + "|" + vaultName + "|" + folderName + "|" + getName();
    }
    return locationString;
  }
  









  // Fields must be read in exactly the order they were written; the two size fields are read only
  // when the input is not a PDSObjectInput.
  boolean readVersion_194249579492488510L(ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException
  {
    if (!skipSuper)
    {
      super_readExternal_MasteredOnReplicaItem(input);
    }
    

    quarantined = input.readBoolean();
    streamId = input.readLong();
    uploadInProgress = input.readBoolean();
    
    if (!(input instanceof PDSObjectInput))
    {
      dbFileSize = input.readLong();
      fileSize = input.readLong();
    }
    return true;
  }
  

  // Marks the copy REPLICATED and stamps it with the current time as last access; any exception is
  // logged and the possibly unsaved object is returned.
  protected ReplicatedItem createsReplicatedItemFootprint()
  {
    ReplicatedItem replicatedItem = null;
    try {
      replicatedItem = ReplicatedItem.newReplicatedItem();
      replicatedItem.setStreamId(getStreamId());
      replicatedItem.setFolderReference(getFolderReference());
      replicatedItem.setReplication(ReplicationStatus.REPLICATED);
      replicatedItem.setLastAccessedTimeInMilli(System.currentTimeMillis());
      replicatedItem.setUniqueSequenceNumber(getUniqueSequenceNumber());
      PersistenceServerHelper.manager.insert(replicatedItem);
      PersistenceServerHelper.manager.update(replicatedItem);
    } catch (Exception e) {
      logger.error("", e);
    }
    return replicatedItem;
  }
}
