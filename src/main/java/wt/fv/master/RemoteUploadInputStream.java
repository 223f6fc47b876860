package wt.fv.master;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.Streamed;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fv.FvProperties;
import wt.fv.FvSyncAggregate;
import wt.fv.StoredItem;
import wt.index.IndexPolicyHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.UserNotFoundException;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

/**
 * Utility class used to stream an input to a FileVault. 
 * 
 * To use this class, the <code>RemoteUploadInputStream</code> class has to be 
 * instantiated with an existing inputstream plus a stored item produced by FileVault. Then 
 * any request made to <code>RemoteUploadInputStream</code> is sent to the inputstream.   
 * Specific actions take place as the content is read: <br> 
 * <ul> 
 *   <li> As soon as <code>write</code> or <code>read</code> methods is called, a separate thread 
 *        is started to save the adhoc stream into a FileVault</li>
 * 	 <li> The content being read at the same time is also streamed to the separate saving thread</li>
 *   <li> As soon the stream is full, source stream is flushed and closed and the intermediate stream 
 *        is also closed.</li> <li> When the save process is done, the stored item is bound to the given 
 *        stored item</li>
 * </ul>
 * 
 * 
 */
public class RemoteUploadInputStream extends InputStream {
  
  /* For internal use only: Use is not supported */
  
  Streamed item = null;
  
  InputStream input = null;
  
  /**
   * Created on the first read.
   */
  PipedOutputStream pout = null;
  
  /**
   * Once set, bytes are no longer copied to the pipe, while reads from the source go on as usual
   * for the caller.
   */
  boolean saveErrorOccured = false;
  
  /**
   * Written by the saver thread: false while it runs, true once it ends, whatever the outcome.
   */
  public boolean done = false;
  
  /**
   * Set only when a read returns -1; close() uses it to tell a complete transfer from an abandoned
   * one.
   */
  boolean is_end_of_stream_reached = false;
  
  WTThread master_saver_thread = null;
  
  private static final Logger logger = LogR.getLogger("wt.fv.master");

  static {
    if (MasterProperties.VERBOSE)
      logger.setLevel(Level.ALL);
  }

  /**
   * Master constructor. The parameters are supposed to be actually created.
   * The returned InputStream is automatically started and the stream given is
   * automatically asked for a flush operation on close.
   * 
   * @param i_input The inputstream you want to wrap.
   * @param i_item  The stored item associated to the stream.
   */
  public RemoteUploadInputStream(InputStream i_input, Streamed i_item) {
    input = i_input;
    item = i_item;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  public int available() throws IOException {
    return input.available();
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    // Each byte is copied to the pipe before the caller gets it; -1 closes the pipe so the saver
    // sees end of stream.
    int idata = input.read();
    writeToPipe(idata);
    return idata;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[])
   */
  public int read(byte[] bits) throws IOException {
    return (read(bits,0,bits.length));
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] bits, int off, int len) throws IOException {
    int data = input.read(bits,off,len);
    // data is the count actually read, or -1 at end of stream, which closes the pipe.
    writeToPipe(bits,off,data);
    return data;
  }

  public void close() throws IOException{
    // When the caller stops before end of stream, the saver thread is interrupted so it stops
    // waiting for pipe data that will never arrive.
    if (is_end_of_stream_reached == false) {
      logger.debug("Pull of MasteredOnReplicaItem streamId[" + item.getStreamId() +
                   "] aborted before completion!");
      if (master_saver_thread != null)
        master_saver_thread.interrupt();
    }
    input.close();
  }

  /**
   * Called before every pipe write but acts only once; after a setup failure saveErrorOccured
   * blocks any retry.
   */
  private void initPipe() {
    try {
      if (saveErrorOccured == false && pout == null) {
        PipedOutputStream internal_pout = new PipedOutputStream();
        // A PipedInputStream must be read on a different thread from its writer, so the saver gets
        // its own thread while the caller's reading thread writes into the pipe.
        PipedInputStream pin = new PipedInputStream(internal_pout);
        MethodContext con = MethodContext.getContext();
        // The caller's principal and session context go to the saver so it stores the content as
        // the same user.
        ReplicaUploadSaver pull = new ReplicaUploadSaver(pin,
            con.getEffectivePrincipal(), con.getSessionContext(), this);
        master_saver_thread = new WTThread(pull);
        master_saver_thread.start();
        pout = internal_pout;
        if (con != null)
          con.put("PULL_ADHOC", new Boolean(true));
      }
    } catch (IOException wie) {
      logger.error("", wie);
      saveErrorOccured = true;
      if (master_saver_thread != null) {
        master_saver_thread.interrupt();
        master_saver_thread = null;
      }
    }
  }

  public void writeToPipe(int idata) {
    initPipe();
    try {
      /* If -1 then we must close the stream */
      if (idata == -1) {
        is_end_of_stream_reached = true;
        pout.flush();
        pout.close();
      } else {
        if (saveErrorOccured == false) {
          pout.write(idata);
        }
      }
    } catch (IOException wie) {
      // A pipe failure stops the saver thread and disables further copying; the caller's reads
      // carry on.
      logger.error("", wie);
      saveErrorOccured = true;
      if (master_saver_thread != null) {
        master_saver_thread.interrupt();
        master_saver_thread = null;
      }
    }
  }

  public void writeToPipe(byte[] bits, int off, int len) {
    initPipe();
    try {
      // len is the source read's return value, so -1 marks end of stream.
      if (len == -1) {
        is_end_of_stream_reached = true;
        pout.flush();
        pout.close();
      } else {
        if (saveErrorOccured == false) {
          pout.write(bits,off,len);
        }
      }
    } catch (IOException wie) {
      logger.error("", wie);
      saveErrorOccured = true;
      if (master_saver_thread != null) {
        master_saver_thread.interrupt();
        master_saver_thread = null;
      }
    }
  }

  public StoredItem remotePullAndStoreStream() {
    return remotePullAndStoreStream(input);
  }

  /**
   * Errors while storing are logged and null is returned; inin is always closed at the end.
   */
  public StoredItem remotePullAndStoreStream(InputStream inin) {
    StoredItem boundItem = null;
    try {
      logger.debug("wt.fv.forceContentToVault = " + FvProperties.FORCE_ONE_VAULT);
      // With FORCE_ONE_VAULT the store goes through performSyncDuringPull, which coordinates with
      // other pulls of the same item; otherwise the stream is stored directly.
      if (FvProperties.FORCE_ONE_VAULT) {
		boundItem = performSyncDuringPull(inin);
      } else {
      	boundItem = ((StoredItem) item).storeAdHocStream(inin);
      }
      logger.debug("ReplicaUploadSaver: sitem = " + boundItem);
      // Only a successfully stored item is indexed.
      if (boundItem != null) {
        logger.debug("Indexing the Content.");
        WTCollection stuff = new WTHashSet();
        stuff.add(boundItem);
        IndexPolicyHelper.manager.index(stuff);
      }
    } catch (WTException e) {
      logger.error("Error in remotePullAndStoreStream", e);
    } finally {
      try {
        // At most one pending byte is consumed before closing.
        if (inin.available() > 0) {
          inin.read();
        }
        inin.close();
      } catch (IOException ioe) {
        /* We don't seem to be too concerned here */
      }
    }
    return boundItem;
  }

  //could be Temp also if we are reading the file from temp 
  private StoredItem performSyncDuringPull(InputStream inin) throws WTException {
    boolean isSuccess = false;
    boolean isUploadInProgressSetHere = false;
    boolean someoneElseIsSyncing = false;
    StoredItem new_item = null;
    logger.debug("in performSyncDuringPull");
    // newContext hands back the previous session context, restored at the end, because the
    // administrator switch below applies to this thread's session.
    SessionContext origCtx = SessionContext.newContext();
    Transaction trx = null;
    try {
      try {
        // Running as administrator lets the locks, updates and removals below proceed regardless
        // of the caller's access rights.
        SessionHelper.manager.setAdministrator();
      } catch (UserNotFoundException e) {
        System.err.println("performSyncDuringPull: failed to set Administrator");
        return null;
      }

      trx = new Transaction();
      try {
        trx.start();
        // Locking and refreshing inside one transaction makes checking and setting the
        // upload-in-progress flag atomic, so among concurrent pulls of the same item only one sets
        // it.
        PersistenceServerHelper.manager.lock(item, 10, 1);
        item = (MasteredOnReplicaItem) PersistenceHelper.manager.refresh(item);
        if (((MasteredOnReplicaItem) item).isUploadInProgress()) {
          someoneElseIsSyncing = true;
        } else {
          ((MasteredOnReplicaItem) item).setUploadInProgress(true);
          item = (MasteredOnReplicaItem) PersistenceHelper.manager.modify(item);
          isUploadInProgressSetHere = true;
        }
        trx.commit();
        trx = null;
      } catch (Throwable w) {
        String err = "Failed to obtain lock on MOR " + item +
                       " streaming file from temp";
        logger.error(err);
        if (logger.isDebugEnabled())
          logger.debug(w.getMessage(), w);
        // A failure to lock is handled as if another pull owned the item, so this call only drains
        // the stream.
        someoneElseIsSyncing = true;
      } finally {
        if (trx != null) {
          trx.rollback();
          trx = null;
        }
      }
      logger.debug("someoneElseIsSyncing = " + someoneElseIsSyncing);
      logger.debug("isUploadInProgressSetHere = " + isUploadInProgressSetHere);
      if (someoneElseIsSyncing)//give ACK to someone already into 'syncing'
      {
        // The stream is read to the end and discarded so the writing side of the pipe is not left
        // blocked; nothing is stored on this path.
        byte[] data = new byte[FvProperties.READ_BUFFER_SIZE];
        int bufferSize = 0;
        do {
          try {
            bufferSize = inin.read(data, 0, data.length);
          } catch (IOException wie) {
            bufferSize = -1;
            logger.error(wie.getMessage(), wie);
          }
        } while (bufferSize > 0);
      } else //first come, first serve. you can do 'sync'
      {
        boolean isFatalErrorOccured = false;
        try {
          logger.debug("storing adhoc stream..");
          // A store failure is logged and flagged; the transaction below still runs so the flag
          // can be cleared.
          new_item = ((StoredItem) item).storeAdHocStream(inin);
        } catch (WTException wie) {
          logger.error(wie.getMessage(), wie);
          isFatalErrorOccured = true;
        }
        Transaction trx1 = null;
        try {
          trx1 = new Transaction();
          Vector contentHoldersV = new Vector();
          trx1.start();
          // take lock again for db attribute change
          PersistenceServerHelper.manager.lock(item, 10, 1);
          Vector modifiedADsV = new Vector();
          // Each ApplicationData still pointing at a MasteredOnReplicaItem is repointed to the
          // newly stored item, and its content holder is kept for the access check.
          if (new_item != null) {
            logger.debug("update ApplicationData");
            Enumeration _enum =
                FvSyncAggregate.getStreamedAppDatas(item).elements();
            while (_enum.hasMoreElements()) {
              ApplicationData ad = (ApplicationData) _enum.nextElement();
              PersistenceServerHelper.manager.lock(ad, 10, 1);
              ad = (ApplicationData) PersistenceHelper.manager.refresh(ad);
              Class _class = ad.getStreamData().getReferencedClass();
              if (_class.equals(MasteredOnReplicaItem.class)) {
                ad.setStreamData(ObjectReference.newObjectReference(new_item));
                PersistenceServerHelper.manager.update(ad, false);
                modifiedADsV.add(ad);
                contentHoldersV.add(FvSyncAggregate.getContentHolder(ad));
              }
            }
            logger.debug("modifiedADsV.size = " + modifiedADsV.size());
          }
          logger.debug("errorOccured = " + isFatalErrorOccured);
          if (!isFatalErrorOccured) {
            // The item is replaced or removed only when every ApplicationData returned for it was
            // repointed above; one leftover keeps it in place.
            boolean morIsNotReferenced = true;
            Enumeration _enum =
                FvSyncAggregate.getStreamedAppDatas(item).elements();
            while (_enum.hasMoreElements()) {
              ApplicationData ad = (ApplicationData) _enum.nextElement();
              if (!modifiedADsV.contains(ad)) {
                morIsNotReferenced = false;
                break;
              }
            }
            logger.debug("morNotReferenced = " + morIsNotReferenced);
            if (morIsNotReferenced) {
              // When the holders are accessible from the vault's site the item becomes a
              // replicated item; otherwise it is removed.
              if (FvSyncAggregate.checkAccessForSite(contentHoldersV,
                  ((MasteredOnReplicaItem) item).getFolder().getVault().getSite())) {
                FvSyncAggregate.replaceMORbyRepItem(((MasteredOnReplicaItem) item));
                logger.debug("replaced MOR by ReplicatedItem");
              } else {
                PersistenceServerHelper.manager.remove(item);
                logger.debug("removed MOR");
              }
            }
          } else if (isUploadInProgressSetHere) {
            //fatal error occurred, reset uipSetByMe flag
            item = (MasteredOnReplicaItem) PersistenceHelper.manager.refresh(item);
            ((MasteredOnReplicaItem) item).setUploadInProgress(false);
            PersistenceServerHelper.manager.update((MasteredOnReplicaItem) item);
          }
          trx1.commit();
          trx1 = null;
          // isSuccess stays false when an exception escapes this transaction, and the outer
          // finally then clears the flag in a fresh transaction.
          isSuccess = true;
        } catch (WTPropertyVetoException wie) {
          logger.error(wie.getMessage(), wie);
        } finally {
          if (trx1 != null) {
            trx1.rollback();
            trx1 = null;
          }
        }
      }
    } finally {
      logger.debug("isFatalErrorOccured = " + !isSuccess);
      // Also runs on the drain path; the flag is reset only when this call was the one that set
      // it.
      if (!isSuccess) { // fatal error occured
        trx = new Transaction();
        try {
          trx.start();
          if (isUploadInProgressSetHere) { // fatal error occured, reset uipSetByMe flag 
			PersistenceServerHelper.manager.lock(item);
            item = (MasteredOnReplicaItem) PersistenceHelper.manager.refresh(item);
            try {
              ((MasteredOnReplicaItem) item).setUploadInProgress(false);
            } catch (WTPropertyVetoException wie) {
              logger.error(wie.getMessage(), wie);
            }
            item = (MasteredOnReplicaItem) PersistenceHelper.manager.modify(item);
          }
          trx.commit();
          trx = null;
        } finally {
          if (trx != null) {
            trx.rollback();
            trx = null;
          }
        }
      }
      // Restores the session context captured at entry, undoing the administrator switch.
      SessionContext.setContext(origCtx);
    }
    return new_item;
  }

  /**
   * Performs the store on its own thread, reading the pipe fed by the owning stream.
   */
  private class ReplicaUploadSaver implements Runnable {
    private InputStream pipeInput = null;
    private Object currentUser = null;
    private Object sessionContext = null;
    private InputStream owner = null;

    public ReplicaUploadSaver(InputStream pin, Object p_currentUser,
      Object p_sessionContext, InputStream p_owner) {
      currentUser = p_currentUser;
      sessionContext = p_sessionContext;
      owner = p_owner;
      pipeInput = pin;
    }

    public void run() {
      ((RemoteUploadInputStream) owner).done = false;
      MethodContext cont = null;
      try {
        // This thread gets a fresh MethodContext carrying the caller's principal and session,
        // unregistered when the store ends.
        cont = new MethodContext("", null);
        cont.setEffectivePrincipal(currentUser);
        cont.setSessionContext(sessionContext);
        ((RemoteUploadInputStream) owner).remotePullAndStoreStream(pipeInput);
      } finally {
        ((RemoteUploadInputStream) owner).done = true;
        // Wakes any thread waiting on this Runnable's monitor after done has been set.
        synchronized (this) {
          notify();
        }
        cont.unregister();
      }
    }
  }

}
