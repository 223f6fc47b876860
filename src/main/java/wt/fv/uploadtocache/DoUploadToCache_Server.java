/*
 * Receives upload-to-cache HTTP requests and writes the uploaded files into vault folders, either
 * into a local vault through FvTransaction and StoreStreamListener or into replica folders
 * described by FolderDesc. The doUploadToChache, checkUploadToChache and
 * doMultiPartUploadToCache_Server entry points come in pairs. The overload that takes an
 * InputStream reads the request, stores or checks the content and leaves its result in
 * httpRequest.bizData; the overload without it must run afterwards, because it casts bizData and
 * either writes it back as a serialized long[] or hands it to a FormGeneratorDelegate. Uploads
 * arrive in one of three forms: a serialized object header followed by file bytes, numbered
 * chunks, or multipart bodies holding whole files or chaptered files. Further methods pull content
 * from a source URL instead of the request, and after a connection failure they resume from the
 * bytes already written.
 */
package wt.fv.uploadtocache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipException;

import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.content.contentResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fv.ChapteredContentReadWriteDelegate;
import wt.fv.FileFolder;
import wt.fv.FvFileAlreadyExists;
import wt.fv.FvFileCanNotBeStored;
import wt.fv.FvFolder;
import wt.fv.FvMount;
import wt.fv.FvProperties;
import wt.fv.FvServerHelper;
import wt.fv.FvService;
import wt.fv.FvTransaction;
import wt.fv.FvVault;
import wt.fv.StandardFvService;
import wt.fv.StoreStreamListener;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.configurator.FolderDesc;
import wt.fv.contentmover.FvFileStreamWriter;
import wt.fv.contentmover.ReconnectedFvFileStreamWriter;
import wt.fv.master.MasterProperties;
import wt.fv.master.RedirectDownload;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.fv.replica.ReplicaServerHelper;
import wt.fv.replica.StandardReplicaService;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.StringAuthenticationHelper;
import wt.intersvrcom.URLAuthenticator;
import wt.method.MethodContext;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.EncodingConverter;
import wt.util.LocaleUtilities;
import wt.util.MPInputStream;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ObjectIS;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.transport.WTTransportException;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

/**
 * Server side handling of upload-to-cache requests: reads the uploaded content from the HTTP request
 * and stores it in a vault on the master or on a replica.
 */
public class DoUploadToCache_Server {

    /**
     * Resource bundle name passed with every WTException key thrown from this class, such as "10",
     * "11", "63" and PREV_CONTENT_DATA_AUTH_FAILED; all those keys are looked up in this one
     * bundle.
     */
    private static final String RESOURCE = "wt.fv.uploadtocache.uploadtocacheResource";
    /**
     * Key in the multipart feedback table whose Vector collects error messages. Each failure
     * inserts its message at index 0, so the newest message comes first. The table is later handed
     * to FormGeneratorDelegate.generateForm in the second multipart stage.
     */
    public static final String UPLOAD_FEEDBACK = "uploadFeedback";
 
    /**
     * Multipart request parameter holding the client's locale string. Only its first value is
     * read, and it selects the language of the empty-file message built in storeSingleFile.
     */
    private static final String CLIENT_LOCALE = "cLocale";

    /**
     * Set by whichever descriptor field arrives in the multipart body: CacheDescriptor_array
     * selects MULTIFILE and ChapteredCacheDescriptor_array selects MULTICHAPTER. Until one of them
     * arrives, the mode is null and file bodies are not stored.
     */
    private static enum MultiPartUploadMode {
    	MULTIFILE,
    	MULTICHAPTER
    }

    /**
     * First stage for the master. A request with a multipart boundary goes to the multipart
     * reader; any other request is read as a serialized object header followed by file bytes. The
     * result waits in httpRequest.bizData for the two-argument overload.
     */
    public static void doUploadToChache_Master(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream) throws WTException {
        PP("doUploadToChache_Master FIRST STAGE - READ FROM REQUEST...");
		
        if (null != httpRequest.getProperty("cgi.multipart_boundary")) {
		    // The multipart helpers treat false as the local-vault case: storeSingleFile,
		    // getOutputFile and markFolderReadOnly all take the local FileFolder path when this
		    // flag is false. doUploadToCache_Internal below uses true for the local vault instead.
		    doMultiPartUploadToCache_Server(httpRequest, httpResponse, inputStream, false);
        } else {
		    doUploadToCache_Internal(httpRequest, httpResponse, inputStream, true);
        }
		
    }


    /**
     * Verifies files already written to the local vault instead of storing them. The request
     * carries the same object header as an upload, but no file bytes are read after it.
     */
    public static void checkUploadToChache_Master(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream) throws WTException {
        PP("checkUploadToChache_Master FIRST STAGE - READ FROM REQUEST...");

        checkUploadToCache_ILink(httpRequest, httpResponse, inputStream, true);
    }

    /**
     * First stage on a replica. CORS and frame headers are set before anything is read, and an
     * OPTIONS preflight returns here with nothing read and bizData untouched. The second-stage
     * overload returns at the same check, so for a preflight it never reads the missing bizData.
     */
    public static void doUploadToChache_Replica(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream) throws WTException {
        PP("doUploadToChache_Replica FIRST STAGE - READ FROM REQUEST...");

        if(addResponseHeadersForAJAX(httpRequest, httpResponse))
        	return;
		
        if (null != httpRequest.getProperty("cgi.multipart_boundary")) {
		    // true selects the replica path in the multipart helpers, the opposite sense from the
		    // flag handed to doUploadToCache_Internal.
		    doMultiPartUploadToCache_Server(httpRequest, httpResponse, inputStream, true);
        } else {
		    doUploadToCache_Internal(httpRequest, httpResponse, inputStream, false);
        }
		
    }

    /**
     * Replica counterpart of the check request. Files are looked for in the folder the replica
     * service chooses, not in a local active folder.
     */
    public static void checkUploadToChache_Replica(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream) throws WTException {
        PP("checkUploadToChache_Replica FIRST STAGE - READ FROM REQUEST...");

        checkUploadToCache_ILink(httpRequest, httpResponse, inputStream, false);

    }

    /**
     * Parses the non-multipart upload. Query properties give VaultId, FolderId and UploadInChunks.
     * The body starts with a serialized master URL and three long arrays (contentSize, expectSize,
     * contentFileName), and the raw bytes of each file follow in array order. File i is therefore
     * read from inputStream only after file i-1 has been fully consumed. Any failure while reading
     * the header is logged and the method returns without setting bizData.
     */
    private static void doUploadToCache_Internal(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream, boolean isMaster) throws WTException {
		
		long vaultId;
	    long folderId;
	    String masterURL;
	    long[] contentSize;
	    long[] expectSize;
	    long[] contentFileName;
	    int size;
		String uploadChunks = null;
		boolean isChunk = false;
		
		debugRequest(httpRequest);
		
		try {
	        Properties properties = httpRequest.splitQueryString();
		    String vId = (String)(properties.get("VaultId"));
	        String fId = (String)(properties.get("FolderId"));
	        uploadChunks = (String)(properties.get("UploadInChunks"));
	    
	        // Only the value "true", in any letter case, selects chunked mode; an absent or
	        // different value means whole files.
	        if ( uploadChunks != null && uploadChunks.equalsIgnoreCase("true")) isChunk = true;
	        
	        // Long.parseLong throws on a missing or non-numeric id. The catch below logs it and
	        // leaves the stage without bizData, so the second stage finds no array.
	        vaultId = Long.parseLong(vId);
	        folderId = Long.parseLong(fId);

		    PP("doUploadToCache_Internal " + "received: vaultId = " + vaultId + ", folderId = " + folderId);
		    
		    // Chunked requests carry a different header and do their own authentication, which
		    // covers only the first chunk, so they branch off before the authentication below.
		    if (isChunk) {
				chunk_doUploadToCache_Internal(httpRequest, httpResponse, inputStream, isMaster, vaultId, folderId);
				return;
			}
		    
	        // Because this call is inside the try, an exception from the authentication check is
	        // treated like any header error: it is logged and the method returns with nothing
	        // stored.
	        authenticateRequest(httpRequest);
	    
	        ObjectInputStream ois = new ObjectInputStream(inputStream);
	        masterURL = (String)(ois.readObject());

	        // The read order must match the client's write order: a String, then contentSize,
	        // expectSize and contentFileName as long[]. A reordered or missing object makes a cast
	        // or a read fail and ends the stage.
	        contentSize      = (long[])(ois.readObject());
	        expectSize       = (long[])(ois.readObject());
	        contentFileName  = (long[])(ois.readObject());
	        size             = contentSize.length;

	        // All three arrays must have the same length, since entry i of each describes file i;
	        // size is taken from contentSize.
	        LogHelper.assertTrue(size == expectSize.length);
	        LogHelper.assertTrue(size == contentFileName.length);
	    
       } catch (Exception e) {
			LogHelper.devExc(e, "doUploadToCache_Internal: Read parameters from HTTPRequest");
            return;
      }
		
        // Pre-filled with -1 so that entries never stored read as -1. Example: with three files
        // where the second write throws, the result is {folderId, -1, -1}, because the loop stops
        // at the first exception and the third file is never read.
        long[] realFolderIds = new long[size];

        try {
            Vault vault = null;
            Arrays.fill(realFolderIds, -1);
            for (int i=0; i<size; ++i) {
                if (isMaster) {
                     // The vault is looked up once, on the first master iteration, and reused for
                     // every later file.
                     if (null == vault) {vault = FvServerHelper.service.getLocalVault(vaultId);}
                     // Each file gets its own one-element holder built from contentSize[i]. The
                     // store method may overwrite it with the exact byte count, but that value is
                     // not read back here; only the returned folder id is kept.
                     realFolderIds[i] = storeContentInVaultOnMaster(vault, folderId, contentFileName[i], expectSize[i], inputStream, new long[] {contentSize[i]});
                } else {
                     // On a replica, the folder comes from the master named by masterURL in the
                     // header.
                     realFolderIds[i] = storeContentInVaultOnRemote(masterURL, vaultId, folderId, contentFileName[i], expectSize[i], inputStream, new long[] {contentSize[i]});
                }
            }
        } catch (Exception e) {
			LogHelper.devExc(e, "doUploadToChache_Internal: store content in " + (isMaster ? "local master" : "replica") + " vault");
        }
        // The per-file folder ids reach the second stage through bizData; the response is written
        // only when that stage runs.
        httpRequest.bizData = (Object)(realFolderIds);
	}

    // -----------------------------------------------------
    // -----------------------------------------------------
    // -----------------------------------------------------
    public static void doUploadToChache_Master(HTTPRequest httpRequest, HTTPResponse httpResponse) throws WTException {
        // Second stage for the master. It writes whatever the matching first stage left in
        // bizData, so it is meant to run only after that stage has run on the same request.
        PP("doUploadToChache_Master SECOND STAGE - WRITE INTO RESPONSE...");
		
        if (null != httpRequest.getProperty("cgi.multipart_boundary")) {
           doMultiPartUploadToCache_Server(httpRequest, httpResponse);
        } else {
		   doUploadToCache_Internal(httpRequest, httpResponse, true);
        }
		
     }

    public static void checkUploadToChache_Master(HTTPRequest httpRequest, HTTPResponse httpResponse) throws WTException {
        PP("checkUploadToChache_Master SECOND STAGE - WRITE INTO RESPONSE...");

        checkUploadToCache_ILink(httpRequest, httpResponse, true);
    }

    /**
     * Repeats the header step because it runs as a separate stage; for OPTIONS it returns before
     * touching bizData, matching the first stage.
     */
    public static void doUploadToChache_Replica(HTTPRequest httpRequest, HTTPResponse httpResponse) throws WTException {
        PP("doUploadToChache_Replica SECOND STAGE - WRITE INTO RESPONSE...");
		
        if(addResponseHeadersForAJAX(httpRequest, httpResponse))
        	return;
        
        if (null != httpRequest.getProperty("cgi.multipart_boundary")) {
		   doMultiPartUploadToCache_Server(httpRequest, httpResponse);
        } else {
 		   doUploadToCache_Internal(httpRequest, httpResponse, false);
        }
		
    }

    public static void checkUploadToChache_Replica(HTTPRequest httpRequest, HTTPResponse httpResponse) throws WTException {
        PP("checkUploadToChache_Replica SECOND STAGE - WRITE INTO RESPONSE...");

        checkUploadToCache_ILink(httpRequest, httpResponse, false);
    }

    /**
     * Serializes the long[] from bizData as one object; the client reads entry i as the folder id
     * for file i, or -1 when that file was not stored. When the first stage left bizData unset,
     * the cast yields null. The exception that follows is caught and logged, and nothing is
     * written.
     */
    private static void doUploadToCache_Internal(HTTPRequest httpRequest, HTTPResponse httpResponse, boolean isMaster) throws WTException {
        long[] realFolderIds = (long[])(httpRequest.bizData); 
		
        try {	
    	    PP("doUploadToCache_Internal " + " realFolderIds.length = " + realFolderIds.length);
            for (int i=0; i<realFolderIds.length; ++i) {PP("i = " + i + ", folderId = " + realFolderIds[i]);}
		
            OutputStream os = httpResponse.getOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject((Object)(realFolderIds));
	    
		   } catch (Exception e) {
			  LogHelper.devExc(e, "doUploadToChache_Internal: Write result into HTTPResponse");
	      }
	}
	
    // -----------------------------------------------------

    private static void checkUploadToCache_ILink(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream, boolean isMaster) throws WTException {
      
        // Check variant of the first stage, with the same query and header as an upload. For each
        // file it confirms that a file with the derived name exists and has the size sent in
        // contentSize[i], and records the folder id or -1 per file in bizData.
        long vaultId;
        long folderId;
        String masterURL;
        long[] contentSize;
        long[] expectSize;
        long[] fn;
        int size;
		
        debugRequest(httpRequest);
		
     	// Unlike the upload path, authentication sits outside the try here, so its exception
     	// leaves the stage instead of being logged and swallowed.
     	authenticateRequest(httpRequest);
		
        try {
            Properties properties = httpRequest.splitQueryString();
            String vId = (String)(properties.get("VaultId"));
            String fId = (String)(properties.get("FolderId"));
    	
            vaultId = Long.parseLong(vId);
            folderId = Long.parseLong(fId);
			
		    PP("checkUploadToCache_ILink received: vaultId = " + vaultId + ", folderId = " + folderId);		
	        ObjectInputStream ois = new ObjectInputStream(inputStream);
	        masterURL =                   (String)(ois.readObject());
	        contentSize      =             (long[])(ois.readObject());
	        expectSize       =             (long[])(ois.readObject());
	        fn               =             (long[])(ois.readObject());
			
	        size = contentSize.length;
	        LogHelper.assertTrue(size == expectSize.length);
	        LogHelper.assertTrue(size == fn.length);
			
		   } catch (Exception e) {
			  LogHelper.devExc(e, "doUploadToChache_ILink: Read parameters from HTTPRequest");
	          return;
	    }
		
        // -1 marks a file that is missing, has a different size, or was not reached after an
        // exception.
        long[] realFolderIds = new long[size];
	
        try {
            Vault vault = null;
            Arrays.fill(realFolderIds, -1);
    	    for (int i=0; i<size; ++i) {
                if (isMaster) {
                    if (null == vault) {vault = FvServerHelper.service.getLocalVault(vaultId);}
                    // The size compared is contentSize[i], carried in the one-element realSize
                    // holder.
                    realFolderIds[i] = checkContentInMasterVault(vault, folderId, fn[i],
                                                                 expectSize[i], new long[] {contentSize[i]});
                } else {
                    realFolderIds[i] = checkContentInReplicaVault(masterURL, vaultId, folderId, fn[i],
                                                                 expectSize[i], new long[] {contentSize[i]});
                }
            }
        } catch (Exception e) {
        	LogHelper.devExc(e, "checkUploadToChache_ILink: store content in " + (isMaster ? "local master" : "replica") + " vault");
        }
		
        httpRequest.bizData = (Object)(realFolderIds);
    }
    
    /**
     * Logs the properties and URLs of the request.
     * 
     * @param httpRequest
     */
    private static void debugRequest(HTTPRequest httpRequest) {
        PP("PROPERTIES OF REQUEST:");
        Enumeration propertyKeys = httpRequest.getPropertyKeys();
        while (propertyKeys.hasMoreElements()) {
            String key = (String)(propertyKeys.nextElement());
            String value = httpRequest.getProperty(key);
            PP("property: key = " + key + ", value = " + value);
        }
        PP("getFullURL = " + httpRequest.getFullURL());
        PP("getBaseURL = " + httpRequest.getBaseURL());
        PP("getQueryString = " + httpRequest.getQueryString());
        PP("isPostRequest = " + httpRequest.isPostRequest());
    }

   // -----------------------------------------------------

    private static void checkUploadToCache_ILink(HTTPRequest httpRequest, HTTPResponse httpResponse, boolean isMaster) throws WTException {
        
    	// Second stage of the check. The response has the same format as the upload's second
    	// stage, a serialized long[], so a client reads both the same way.
    	long[] realFolderIds = (long[])(httpRequest.bizData); 
    	
        try {	
    	    PP("checkUploadToChache_ILink  realFolderIds.length=" + realFolderIds.length);
    	    for (int i=0; i<realFolderIds.length; ++i) {PP("i=" + i + ", folderId=" + realFolderIds[i]);}
		    OutputStream os = httpResponse.getOutputStream();
    	    ObjectOutputStream oos = new ObjectOutputStream(os);
    	    oos.writeObject((Object)(realFolderIds));
	    } catch (Exception e) {
	    	LogHelper.devExc(e, "checkUploadToChache_ILink: Write result into HTTPResponse");
	    }
    }

	// -----------------------------------------------------

     private static long storeContentInVaultOnRemote(String masterURL, long vaultOnRemoteSiteId, long folderId, long contentFileName, long expectSize, InputStream inputStream, long[] realSize) throws WTException {
        // Stores one file on a replica. The replica service chooses a folder for the vault, the
        // file name is derived from the logical number, and the stream is written into that
        // folder; the chosen folder's id is returned.
        PP("storeContentInVaultOnRemote parameters");
        PP("            masterURL = " + masterURL);
        PP("  vaultOnRemoteSiteId = " + vaultOnRemoteSiteId);        
        PP("             folderId = " + folderId);
        PP("      contentFileName = " + contentFileName);
        PP("          contentSize = " + realSize[0]);
        FolderDesc fd = null;
        // Collects folders whose state changed: findFolderToSaveFile may add to it, and a failed
        // write adds the chosen folder. The finally block sends the list to the master whether or
        // not the write succeeded.
        Vector updatedFolds = new Vector();
        try{
            FolderDesc folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterURL, vaultOnRemoteSiteId, updatedFolds);
            fd = folderDesc;
            PP("storeContentInVaultOnRemote 01");
            String path = folderDesc.getPath();
            PP(" path =<" + path + ">");
 
            // StoredItem.buildFileName turns the logical number into the on-disk name. The check
            // methods derive the name the same way, which is how they find the file later.
            String fn = StoredItem.buildFileName(contentFileName);  
            PP(" fn =<" + fn + ">");
            
            LogHelper.devLog("Accepting content to be written to directory=" + path + ", file name=" + fn);
        
            BackupedFile file = new BackupedFile(path,fn);
         
            FvFileStreamWriter w = new FvFileStreamWriter();
            long exactSize = -1;
            try {
             	// Returns the bytes actually written; realSize[0] is the size the writer is told
             	// to expect.
             	exactSize = w.storeStream(inputStream, file, fn, realSize[0], false);
	    	    // A non-positive expected size is replaced with the count written. Example: holder
	    	    // {-1} with 2048 bytes written becomes {2048}; a positive value is left as sent.
	    	    if (realSize[0] <= 0) {realSize[0] =  exactSize;}
            }
            catch (FvFileCanNotBeStored ex)
            {
                // Only a write failure marks the folder and its root folder read-only; other store
                // failures leave the folder usable. In both cases the exception is rethrown, after
                // the folder has been queued for the master in the write-failure case.
                if(w.isWriteException())
                {
                    LogHelper.devLog("marking folder readonly - " + folderDesc);
                    folderDesc.setReadOnly(true);
                    LogHelper.devLog("marking root folder readonly - " + folderDesc.getRootFolderDesc());
                    folderDesc.getRootFolderDesc().setReadOnly(true);
                    updatedFolds.add(folderDesc);
                }
                
                throw ex;
            }
            // The folder's file count on the master grows by one only after a successful write.
            StandardReplicaService.updateNoOfFilesCount(masterURL, folderDesc.getId(), 1);
	        LogHelper.devLog("Successfully wrote " + realSize[0] + " to file " + file.getAbsolutePath());

        }
        finally
        {
            StandardReplicaService.markFoldersReadOnlyOnMaster(updatedFolds,masterURL);
        }
        // fd is set right after the folder lookup, and every failure before this point leaves by
        // exception, so fd is never null here.
        return fd.getId();
     }

    // -----------------------------------------------------
    // Stores the stream in the active folder of the vault; returns the id of that folder.
    private static long storeContentInVaultOnMaster(Vault vault, long folderId,
                                                          long contentFileName, long expectSize,
                                       						     InputStream inputStream, long[] realSize) throws WTException {
       // Runs with access enforcement off, inside an FvTransaction whose StoreStreamListener is
       // driven in a fixed order: prepareToGetFolder, informGotFolderOk once the active folder is
       // known, prepareToUpload with the target file, informWriteFailed on a failed write, then
       // commit. The transaction is committed only after the stream is stored and is rolled back
       // in finally on every other exit.
       FileFolder folder = null;
         
       FvTransaction fvTrans = null;
	   // setAccessEnforced returns the previous setting, which the finally block restores, so the
	   // caller's enforcement returns even after a failure.
	   boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
       try {
		   StoreStreamListener listener = new StoreStreamListener();
		   fvTrans = new FvTransaction();
		
           PP("storeContentInLocalMasterVault parameters");
           PP("          vaultId = " + (null == vault ? null : vault.getIdentity()));
           PP("         folderId = " + folderId);
           PP("  contentFileName = " + contentFileName);
           PP("      contentSize = " + realSize[0]);
	
		   // The listener is added right after start, so it is attached to this transaction before
		   // any folder or file is handed to it.
		   fvTrans.start();
           fvTrans.addTransactionListener(listener);
		
         // A null vault is rejected after the transaction has started; the finally block rolls
         // that transaction back.
         if (null == vault) {throw new WTException(RESOURCE, "10", null);}   
          
   	   listener.prepareToGetFolder(vault);


        // The active-folder lookup runs as administrator in a new session context. The context
        // saved in sc is put back in finally even if the lookup throws, so the administrator
        // identity does not outlive the lookup.
        SessionContext sc = SessionContext.newContext();
        try{
            SessionHelper.manager.setAdministrator();
            folder = StandardFvService.getActiveFolder(vault);
        }
        finally
        {
            SessionContext.setContext(sc);
        }
   	    if (null == folder) {
   	    	        throw new WTException(RESOURCE, "10", null);
   	    }
		
   	    listener.informGotFolderOk();
		
         // The folder's local mount supplies the directory; a folder without a mount on this
         // server fails with key "11".
         FvMount mount = StandardFvService.getLocalMount(folder);
         if (null == mount) {throw new WTException(RESOURCE, "11", null);}
         String path = mount.getPath();
         PP("                              path = <" + path + ">");
         String fn = StoredItem.buildFileName(contentFileName);
         PP("                              fn   = <" + fn + ">");
			
         LogHelper.devLog("Accepting content to be written to directory = " + path + ", file name = " + fn);
 
         BackupedFile file = new BackupedFile(path, fn); 
		 
		 try {
			// A failure in prepareToUpload is reported to the listener as a failed write before it
			// is rethrown, the same treatment a failed disk write gets below.
			listener.prepareToUpload(folder, file, path, fn);
		 }catch (FvFileCanNotBeStored ex){
			LogHelper.devLog("Error in prepareToUpload: informing listener that write has failed for folder - " + folder);
			listener.informWriteFailed();
			throw ex;
		 }
         
		 
		    
         FvFileStreamWriter w = new FvFileStreamWriter();
		 long exactSize;
         try {
            // Releases the method context's inactive connection before the stream copy, which can
            // last as long as the upload. Any failure is turned into a WTException, so the method
            // keeps its declared exception type.
            MethodContext.releaseInactiveConnectionStatic();
         } catch (Exception ex) {
		    if (ex instanceof WTException) {throw (WTException) ex;}
		    throw new WTException((Throwable) ex);
	     }
	
	     try {
             	exactSize = w.storeStream(inputStream, file, fn, realSize[0], false);
	    	    if (realSize[0] <= 0) {realSize[0] =  exactSize;}
	     }catch (FvFileAlreadyExists ex2) {
		     // The existing file was not produced by this call, so the listener's content file is
		     // cleared before the exception leaves and the transaction is rolled back.
		     listener.setContentFile(null);
		     throw ex2;
	     }
	     catch (FvFileCanNotBeStored ex)
	     {
			// Only a real write failure tells the listener to mark the folder; other store
			// failures are simply rethrown.
			if(w.isWriteException())
			{
				LogHelper.devLog("informing listener to mark folder read only - " + folder);
				listener.informWriteFailed();
			}
			throw ex;
	     }
	    
		  // if success, commit transaction
             
         fvTrans.commit();
         // Clearing fvTrans after commit stops the finally block from rolling back a committed
         // transaction.
         fvTrans = null;            
		
	     // The id returned belongs to the active folder actually written, which can differ from
	     // the folderId argument.
	     return PersistenceHelper.getObjectIdentifier(folder).getId();
         
     } finally {
	    if (fvTrans != null) {fvTrans.rollback();}
		SessionServerHelper.manager.setAccessEnforced(enforce);
     }
   }

     
     /**
      * Pull variant. The caller supplies the folder, and the content is fetched with
      * HTTPPipeAdapter.pullInPartial from source and itemId rather than read from the request.
      * retries identifies this attempt relative to the configured number of attempts, and
      * readStatus is passed on to the writer.
      */
     protected static long storeContentInVaultOnMaster(Vault vault, FileFolder folder, 
			                                                 long contentFileName, 
		                                                     String source, long[] realSize,
                                                             String itemId, long[] readStatus, int retries)  throws WTException {
         
        FvTransaction fvTrans = null;
  	    StoreStreamListener listener = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
	    try {
		    listener = new StoreStreamListener();
		    fvTrans = new FvTransaction();

		    PP("storeContentInLocalMasterVault parameters");
		    PP("          vaultId = " + vault.getIdentity());
            PP("  contentFileName = " + contentFileName);
		    PP("      contentSize = " + realSize[0]);
            // The number of attempts comes from the server property
            // wt.fv.uploadtocache.retryPullAttempts; 3 is used when the property is absent or the
            // properties cannot be read.
            int totalRetries = 3;
           try {
            totalRetries = WTProperties.getServerProperties().getProperty("wt.fv.uploadtocache.retryPullAttempts",3);
           } catch (IOException ioe) {
            PP(ioe.getMessage());
           }
        		  
		    fvTrans.start();
            fvTrans.addTransactionListener(listener);
		
   	    listener.prepareToGetFolder(vault);
		
   	    listener.informGotFolderOk();
		
        FvMount mount = StandardFvService.getLocalMount(folder);
        if (null == mount) {throw new WTException(RESOURCE, "11", null);}
        String path = mount.getPath();
        PP("                              path = <" + path + ">");
        String fn = StoredItem.buildFileName(contentFileName);
        PP("                              fn   = <" + fn + ">");
			
        LogHelper.devLog("Accepting content to be written to directory = " + path + ", file name = " + fn);
 
        BackupedFile file = new BackupedFile(path, fn); 
        
        try {
        	// On the attempt where retries equals totalRetries - 1, an existing file is not
        	// overwritten: the listener is prepared with zero retries and FvFileAlreadyExists is
        	// thrown. With the default of 3 this happens when retries is 2; other attempts go
        	// straight to prepareToUpload.
        	if (retries == totalRetries-1 && file.exists()) {
        		PP("Cannot write file. File already exists - "+file.getAbsolutePath());
       		   listener.prepareToUpload(folder, file, path, fn,0);
       		   throw new FvFileAlreadyExists(RESOURCE, "63", null);
           	}	
       	listener.prepareToUpload(folder, file, path, fn, retries);
        } catch (FvFileCanNotBeStored ex){
	        LogHelper.devLog("Error in prepareToUpload: informing listener that write has failed for folder - " + folder);
	        listener.informWriteFailed();
	        throw ex;
         }
         
		InputStream inputStream = null;
        
		PP("\nEstablishing connection...");
        try {
        	PP("-----3.Pull the Content-----");
        	// An IOException while opening the pull is wrapped, so a connect or socket failure
        	// reaches the caller as the cause of a WTException.
        	inputStream = HTTPPipeAdapter.pullInPartial(source,itemId);
        	
         } catch(IOException ioe){
        	 throw new WTException(ioe);
         }
        
        FvFileStreamWriter w = new FvFileStreamWriter();
	    long exactSize;
        try {
           MethodContext.releaseInactiveConnectionStatic();
        } catch (Exception ex) {
		  if (ex instanceof WTException) {throw (WTException) ex;}
		  throw new WTException((Throwable) ex);
	       }
    
	   try {
		   PP("-----4.Store the content-----");
          exactSize = w.storeStream(inputStream, file, fn, realSize[0], readStatus,retries);
	   	 // A non-positive realSize[0] is replaced with the count written, as in the other store
	   	 // methods.
	   	 if (realSize[0] <= 0) {realSize[0] =  exactSize;}
	   } 
	   catch (FvFileCanNotBeStored ex)
	    {
		if(w.isWriteException())
		{
			LogHelper.devLog("informing listener to mark folder read only - " + folder);
			listener.informWriteFailed();
		}
		throw ex;
	     }
	    
		  // if success, commit transaction
             
         fvTrans.commit();
         fvTrans = null;            
	     return PersistenceHelper.getObjectIdentifier(folder).getId();
      } catch (FvFileAlreadyExists ex2) {
		     listener.setContentFile(null);
		     throw ex2;
	     }
	   finally {
	    if (fvTrans != null) { fvTrans.rollback(); }
	    SessionServerHelper.manager.setAccessEnforced(enforce);
     }
   }
     
    // Stores content in the active folder of the master vault, pulling it again with a byte range after connection failures.
    protected static long storeContentInVaultOnMasterWithResumption(Vault vault, long folderId,long contentFileName,long retryId,
											  							  String source, long length,String tid, long[] currentBytes,
                                                                          int retry, int wait, String bid, String branchId)
                                                                          		  throws WTException {
		
		// Bytes still to be written; starts at the full length and shrinks after each connection
		// failure.
		long contentSize = length;
		long returnValue = -1;
		// null on the first attempt, which means the whole content is pulled and the internal
		// method checks for an existing file.
		String range = null;
		long totalRead = 0;
		FileFolder folder = null;
		SessionContext sc = SessionContext.newContext();

        try{
            SessionHelper.manager.setAdministrator();
            folder = StandardFvService.getActiveFolder(vault);
        }
        finally
        {
            SessionContext.setContext(sc);
        }
		
		if (folder == null) {
            throw new WTException(RESOURCE, "10", null);
        }
		// retry is decremented in the loop test, so retry = 2 gives three passes, and the internal
		// method sees the already decremented values 1, 0 and then -1.
		while((retry--) >= 0) {
			try {
				totalRead += storeContentInVaultOnMasterWithResumptionInternal(vault,folder,contentFileName,retryId,
						  source, length,tid, contentSize,currentBytes,range,retry,bid,branchId);
				
				// returnValue is ID of FileFolder.
				returnValue = PersistenceHelper.getObjectIdentifier(folder).getId();
				
			}catch (Exception e) {
				LogHelper.devLog("Exception -> "+e.getCause());
				// Only a connection-type cause is retried. The internal method wraps IOExceptions
				// from opening the pull in a WTException, so their cause is what is tested here.
				if ((e.getCause() instanceof ConnectException) || (e.getCause() instanceof SocketException))  {
				    LogHelper.devLog("contentSizeToWrite = "+contentSize);
					LogHelper.devLog("totalRead = "+currentBytes[0]);
					// Worked example: with length 1000 and currentBytes[0] = 400, the range
					// becomes "-600" and contentSize becomes 600. With an unknown length (-1), the
					// range is "400-" and contentSize is left as it was.
					if (length > -1)  {
						range  = "-" +(length - currentBytes[0]);
						contentSize = length - currentBytes[0];
					}
					else 
						range = currentBytes[0]+"-";
				}else{
					// Setting retry to -1 makes the loop test fail on the next pass, so continue
					// exits without sleeping and returnValue stays -1.
					retry = -1;
					e.printStackTrace();
					continue;
				}
				try{
					// wait is given in seconds.
					Thread.sleep(wait * 1000);
				}catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
				continue;
			}
			break;
		}

		LogHelper.devLog("Out of loop.");
		return returnValue;
		
	}
	
	
	/**
	 * One attempt of the resumable store, with its own FvTransaction and listener and with access
	 * enforcement off for its duration. It prepares the listener for the given folder, pulls the
	 * requested range from source, and writes it with ReconnectedFvFileStreamWriter. The writer
	 * receives currentBytes, which is shared with the caller's loop; after a failure the caller
	 * reads currentBytes[0] as the bytes already written. Returns the count the writer reports.
	 */
	private static long storeContentInVaultOnMasterWithResumptionInternal(Vault vault, FileFolder folder, long contentFileName,
			long retryId,String source, long length,String tid,long contentSize,
			long[] currentBytes,String range,int retries,String bid,String branchId) throws Exception  {

		 FvTransaction fvTrans = null;
		 StoreStreamListener listener = new StoreStreamListener();
		 fvTrans = new FvTransaction();
	 	 boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
 
		 try {
              PP("storeContentInVaultOnMasterWithResumption parameters");
              
	          PP("           vaultId = " + vault.getIdentity());
              PP("   contentFileName = "+contentFileName);
              
	          PP("contentSizeToWrite = " + contentSize);
              PP("          fileSize = " + length);
	          PP("             range = " + range);
	          PP("             retry = " + retries);
              PP("         totalRead = " + currentBytes[0]);
              PP("       buildObject = " + tid);
              PP("     transactionId = " + retryId);


	          fvTrans.start();
              fvTrans.addTransactionListener(listener);
		
   	          listener.prepareToGetFolder(vault);
		
   	          listener.informGotFolderOk();
		
              FvMount mount = StandardFvService.getLocalMount(folder);
              
              if (null == mount) {throw new WTException(RESOURCE, "11", null);}
              
              String path = mount.getPath();
              PP("                              path = <" + path + ">");
              String fn = StoredItem.buildFileName(contentFileName);
              PP("                              fn   = <" + fn + ">");
			
              LogHelper.devLog("Accepting content to be written to directory = " + path + ", file name = " + fn);
 
			  BackupedFile file = new BackupedFile(path,fn); 
 
			  try {
				  // Only the first attempt, which has no range, refuses an existing file; attempts
				  // that carry a range skip this check and go on with whatever file is on disk.
				  if (range == null && file.exists()) {
					PP("Cannot write file. File already exists - "+file.getAbsolutePath());
					listener.prepareToUpload(folder, file, path, fn,0);
					throw new FvFileAlreadyExists(RESOURCE, "63", null);
				  }
				  
				  listener.prepareToUpload(folder, file, path, fn, retries);
				} catch (FvFileCanNotBeStored ex){
					LogHelper.devLog("Error in prepareToUpload: informing listener that write has failed for folder - " + folder);
					listener.informWriteFailed();
					throw ex;
				  }  
                
			    InputStream inputStream = null;
				
				PP("\nEstablishing connection...");
				try {
					PP("-----3.Pull the Content-----");
				    // Besides source and range, the bid and branchId values are passed unchanged
				    // to the pull.
				    inputStream = HTTPPipeAdapter.pullInPartial(source,range,bid,branchId);
				}catch (IOException ioe) {
                 throw new WTException(ioe);
                }

           	   ReconnectedFvFileStreamWriter w = new ReconnectedFvFileStreamWriter();
		       long exactSize = 0;
               try {
                  MethodContext.releaseInactiveConnectionStatic();
               }catch (Exception ex) {
		             if (ex instanceof WTException) {throw (WTException) ex;}
		             throw new WTException((Throwable) ex);
	           }
	
				try {
					PP("-----4.Store the content-----");
		      		exactSize = w.storeStream(inputStream, file, length, contentSize,currentBytes,retryId,tid);
				 }  catch (FvFileCanNotBeStored ex) {
				     if(w.isWriteException())
				     {
					    LogHelper.devLog("informing listener to mark folder read only - " + folder);
					    listener.informWriteFailed();
				     }
				     throw ex;
	    	     }
	    
				 // Each attempt commits its own transaction, so a successful resumed attempt
				 // commits on its own; earlier failed attempts were rolled back in their finally
				 // blocks.
				 fvTrans.commit();
                 fvTrans = null; 
				 return exactSize;      
		} catch (FvFileAlreadyExists ex2) {
		     listener.setContentFile(null);
		     throw ex2;
	    } catch (Exception e) {
			
			// A connection failure keeps the listener's retry count, while any other failure sets
			// it to zero before rethrowing; the caller retries only the connection case.
			if ((e.getCause() instanceof ConnectException) || (e.getCause() instanceof SocketException) )
		     	LogHelper.devLog("Got " + e.getCause());
		 	else 
                listener.setNumberOfRetries(0);
           
            throw e;
		
	    }
		finally {
	       if (fvTrans != null ) { fvTrans.rollback();}
		   SessionServerHelper.manager.setAccessEnforced(enforce);	
        }
	}    
		 
     
    /**
     * Replica version of the resumable store: the same retry loop and range computation as the
     * master version, but each attempt finds a replica folder and the result is packed into a
     * PayloadShippingItem. The payload holds an ObjectIS over {folder id or -1, bytes written} and
     * is built in finally.
     */
    public static PayloadShippingItem storeContentInVaultOnReplicaWithResumption(Long vaultId, Long folderId,Long contentFileName,Long retryId, 
									  								      				   String source, Long length,String tid, Integer retry, Integer wait,String masterURL)
														    		            		  throws WTException {
		
		System.out.println("In storeContentInVaultOnReplicaWithResumption-----------");
		long contentSize = length;
		String range = null;
		// Shared with each attempt's writer; after a failure it holds the bytes already written
		// and determines the next range.
		long[] currentBytes = new long[] {0};
		long returnValue = -1;
        PayloadShippingItem payload = null;
        try {
		// retry is an Integer decremented through unboxing; retry = 2 again gives three passes.
		while((retry--) >= 0) {
			try {
				returnValue = storeContentInVaultOnReplicaWithResumptionInternal(vaultId,folderId,contentFileName,retryId,
						  													source, length,tid, contentSize,currentBytes,range,retry,masterURL);
			} catch (Exception e) {
				LogHelper.devLog("Exception -> "+e.getCause());
				if ((e.getCause() instanceof ConnectException) || (e.getCause() instanceof SocketException))  {
				   LogHelper.devLog("contentSizeToWrite = "+contentSize);
					LogHelper.devLog("totalRead = "+currentBytes[0]);
					if (length > -1) {
						range  = "-" +(length - currentBytes[0]);
						contentSize = length - currentBytes[0];
					}else 
						range = currentBytes[0]+"-";
				}else {
					retry = -1;
					e.printStackTrace();
					continue;
				}
				try{
					Thread.sleep(wait * 1000);
				}catch (InterruptedException ie){
					ie.printStackTrace();
				}
				
				continue;
			}
			break;
		}

        LogHelper.devLog("Out of loop.");
        } finally {
        payload = ShippingHelper.service.createPayloadShippingItem();
        Object[] receivedItems = new Object[2];
        // Element 0 is the folder id, or -1 when no attempt succeeded; element 1 is the number of
        // bytes written so far.
        receivedItems[0] = new Long(returnValue);
        receivedItems[1] = new Long(currentBytes[0]);
        ObjectIS receivedobjects = new ObjectIS(receivedItems);
        try{
            payload.setPayload(receivedobjects);
        }catch (WTPropertyVetoException wtpe){
           LogHelper.logExc(wtpe,"Property Veto Exception");
        }
        }
        
        return payload;
	}
	
	
	/**
	 * One replica attempt. It asks the replica service for a folder, refuses an existing file on
	 * the first attempt, pulls the range and writes it with the writer variant that also receives
	 * masterURL. No transaction is used; folder state changes reach the master through
	 * updatedFolds in finally. Returns the folder id.
	 */
	private static long storeContentInVaultOnReplicaWithResumptionInternal(long vaultId, long folderId,long contentFileName,
																							  long retryId,String source, long length,String tid,
																					 		  long contentSize, long[] currentBytes,String range,
																					  		  int retries,String masterURL)
																							  					  throws WTException {
		 ReconnectedFvFileStreamWriter w = null;
	     long exactSize = 0;
         Vector updatedFolds = new Vector();
	    try { 
			w = new ReconnectedFvFileStreamWriter();

             // The folder is looked up again on every attempt, through the master URL passed in.
             FolderDesc folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterURL, vaultId, updatedFolds);
             
              PP("storeContentInVaultOnMasterWithResumption parameters");
	          PP("           vaultId = " + vaultId);
              PP("   contentFileName = "+contentFileName);
	          PP("contentSizeToWrite = " + contentSize);
              PP("          fileSize = " + length);
	          PP("             range = " + range);
	          PP("             retry = " + retries);
              PP("         totalRead = " + currentBytes[0]);
              PP("       buildObject = " + tid);
              PP("     transactionId = " + retryId);

			 String path = folderDesc.getPath();
			    
              PP("                              path = <" + path + ">");
              String fn = StoredItem.buildFileName(contentFileName);
              PP("                              fn   = <" + fn + ">");
			
              LogHelper.devLog("Accepting content to be written to directory = " + path + ", file name = " + fn);
 
			  BackupedFile file = new BackupedFile(path,fn); 
 			 
			  if (range == null && file.exists()) {
					PP("Cannot write file. File already exists - "+file.getAbsolutePath());
					throw new FvFileAlreadyExists(RESOURCE, "63", null);
			  }
   	
			  InputStream inputStream = null;
				
		      PP("\nEstablishing connection...");
			  try {
				  PP("-----3.Pull the Content-----");
			      inputStream = HTTPPipeAdapter.pullInPartial(source,range);
			  }catch (IOException ioe) {
                throw new WTException(ioe);
              }

				try {
					PP("-----4.Store the content-----");
		      		exactSize = w.storeStream(inputStream, file, length, contentSize,currentBytes,retryId,tid,masterURL);
				 }  catch (FvFileCanNotBeStored ex) {
				     if(w.isWriteException())
				     {
					    LogHelper.devLog("marking folder readonly - " + folderDesc);
                        // A write failure marks the folder and its root read-only and queues the
                        // folder, which the finally block reports to the master.
                        folderDesc.setReadOnly(true);
                        LogHelper.devLog("marking root folder readonly - " + folderDesc.getRootFolderDesc());
                        folderDesc.getRootFolderDesc().setReadOnly(true);
                        updatedFolds.add(folderDesc);
				     }
				     throw ex;
	    	     }
                // The master's file count is raised only after the write succeeds.
                StandardReplicaService.updateNoOfFilesCount(masterURL, folderDesc.getId(), 1);
                return folderDesc.getId();      
		} catch (FvFileAlreadyExists ex2) {
		     throw ex2;
	    } 
		finally {
            StandardReplicaService.markFoldersReadOnlyOnMaster(updatedFolds,masterURL);
	    }
	}    


     // -----------------------------------------------------
    public static CachedContentDescriptor storeContentInVault(long vaultId, long folderId,
                                                                    long streamId,
                                                                    long contentFileName, ApplicationData appdata,
                                                                    InputStream inputStream) throws WTException, IOException {
        // Stores a stream the caller has already opened into the local vault and describes the
        // result; vaultId must name an enabled, writable vault. streamId is passed in the
        // expected-size position of storeContentInVaultOnMaster. The folder id that method returns
        // is what realSize holds, and it goes into the same position of CachedContentDescriptor
        // where storeSingleFile puts its folder id.
        PP(" storeContentInVault: Store Stream to the Vault.");
        long contentSize = appdata.getFileSize();
        
        // Check availability of the vault
        Vault vault = StandardFvService.getVaultbyId(vaultId);
        if ((null == vault) || (false == vault.isEnabled() || (vault.isReadOnly()))) {
            throw new WTException(RESOURCE, "10", null);
        }
  
        long realSize = storeContentInVaultOnMaster(vault, folderId, contentFileName, streamId, inputStream, new long[] {contentSize});
 
        // The third argument is the size recorded in ApplicationData, not the count written; the
        // checksum position is 0.
        CachedContentDescriptor ccd = new CachedContentDescriptor(streamId, realSize, contentSize, 0, appdata.getContentIdentity());
        PP(" Successfully wrote Stream " + contentFileName + " to the Vault.");
        return ccd;
    }
	
    /**
     * Stores one chunk in the local vault. addBytes[0] is the number of bytes already in the file
     * and addBytes[1] is the chunk length. The first chunk (offset 0) goes into the vault's active
     * folder; later chunks must name that folder in realFolderId. Returns {folder id, bytes now
     * stored}, or {-1, 0} on a WTException. Example for 10000 bytes: {0,4000} returns {f,4000},
     * {4000,4000} returns {f,8000}, and {8000,2000} returns {f,10000}.
     */
    private static long[] chunk_storeContentInVaultOnMaster(long vaultId, long folderId, long realFolderId, long[] addBytes,
    															  long contentFileName, long contentSize, InputStream inputStream) throws WTException {
	  	FileFolder folder = null;
	  	long[] returnVal = new long[] {-1,0};
	  	
	  	PP("DoUploadToCache_Server.chunk_storeContentInVaultOnMaster: begin saving chunk.");
	  	SessionContext sc = null;
	  	FvTransaction fvTrans = null;
		// Access enforcement and the session context are both restored in finally. The
		// administrator identity set below covers the whole chunk write, not only the folder
		// lookup.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
	  	try {
		  	sc = SessionContext.newContext();
		  	StoreStreamListener listener = new StoreStreamListener();
			SessionHelper.manager.setAdministrator();
			// Check availability of the vault
			Vault vault = FvServerHelper.service.getLocalVault(vaultId);
			if ((vault == null) || (vault.isEnabled() == false) || (vault.isReadOnly()) ) {
				throw new WTException(RESOURCE, "10", null);
			}
			fvTrans = new FvTransaction();		
			fvTrans.start();
	        fvTrans.addTransactionListener(listener);
			listener.prepareToGetFolder(vault);
   	    	if (addBytes[0] == 0) {
		        folder = StandardFvService.getActiveFolder(vault);
		        if (folder == null) throw new WTException(RESOURCE, "10", null);
	    	} else {
		   		// Later chunks read the folder from the cache, using the folder class that matches
		   		// the vault type. A vault of neither type leaves folder null, which fails the
		   		// check below.
		   		if (vault instanceof FvVault) {
		        	folder = (FvFolder) StandardFvService.getFileFolderFromCache(new ObjectIdentifier(FvFolder.class, realFolderId));
		        } else if (vault instanceof ReplicaVault) {
		        	folder = (ReplicaFolder) StandardFvService.getFileFolderFromCache(new ObjectIdentifier(ReplicaFolder.class, realFolderId));
		        }	
		        if (null == folder || (false == folder.isEnabled()) || (folder.isReadOnly())) {
		        	throw new WTException(RESOURCE, "10", null);
		        }
	   		}
		
			listener.informGotFolderOk();
		
	        FvMount mount = StandardFvService.getLocalMount(folder);
	        if (null == mount) {throw new WTException(RESOURCE, "11", null);}
	        String path = mount.getPath();
	        String fn = StoredItem.buildFileName(contentFileName);
			
			BackupedFile file = new BackupedFile(path, fn);
			
	        try {
	    	    listener.prepareToUpload(folder, file, path, fn);
	        }
	        catch (FvFileCanNotBeStored ex){
	        	LogHelper.devLog("Error in prepareToUpload: informing listener that write has failed for folder - " + folder);
	        	listener.informWriteFailed();
	        	throw ex;
	        }
	     	 
	        FvFileStreamWriter w = new FvFileStreamWriter();
		    long exactSize;
		    try {
	            MethodContext.releaseInactiveConnectionStatic();
	        } catch (Exception ex) {
			    if (ex instanceof WTException) {throw (WTException) ex;}
	    	    throw new WTException((Throwable) ex);
	        }
	    	try {
	        	// The writer receives the offset, the chunk length and the total size of the file.
	        	exactSize = w.storeChunkedStream(inputStream, file, fn, addBytes[0], addBytes[1], contentSize);
	        } catch (FvFileAlreadyExists ex2) {
	        	listener.setContentFile(null);
	        	throw ex2;
	        } catch (FvFileCanNotBeStored ex) {
	        	if (w.isWriteException()) {
	        		LogHelper.devLog("informing listener to mark folder read only - " + folder);
	        		listener.informWriteFailed();
	        	}
	        	throw ex;
	        }
	    	// Three checks follow the write: the writer reported exactly the chunk length, the
	    	// file now holds offset plus chunk bytes, and the file does not exceed the total.
	    	// Example: offset 4000, chunk 4000 and total 10000 expect 8000 bytes on disk. A
	    	// mismatch is reported through LogHelper.devError.
	    	long postWriteFileSize = file.getFileSize();
	    	if (exactSize != addBytes[1] ||
	    		postWriteFileSize != (addBytes[0] + addBytes[1]) ||
	    		postWriteFileSize > contentSize) {
	        	LogHelper.devError("Post-write chunk.  Erroneous file size.  Expected [" + addBytes[0] + "], " +
	        					   "Real size [" + postWriteFileSize + "]");
	    	}
			LogHelper.devLog("Successfully wrote " + addBytes[1] + " to file " + file.getAbsolutePath());
  		    // if success, commit transaction
	        fvTrans.commit();
	        fvTrans = null;      

	        returnVal[0] = PersistenceHelper.getObjectIdentifier(folder).getId();
	        // Offset plus chunk length, e.g. 4000 + 4000 = 8000.
	        returnVal[1] = addBytes[0] + addBytes[1];
		} catch (WTException wte) {
			LogHelper.logExc(wte, "");
		} finally {
			if (fvTrans != null) {fvTrans.rollback();}
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(sc);
		}
	    return returnVal;
    }
	
    // -----------------------------------------------------------------------------------------------------
    public static long checkContentInReplicaVault(String masterURL, long replicaVaultId, long folderId,
                                                        long contentFileName, long expectSize, long[] realSize) throws WTException {
        // Looks for a finished file on a replica, in whatever folder findFolderToSaveFile picks at
        // check time. The file counts only if it exists and its size equals realSize[0]; either
        // failure returns -1, otherwise the folder id is returned.
        PP("checkContentInVault parameters");
        PP("       masterURL      = " + masterURL);
	    PP("       replicaVaultId = " + replicaVaultId);

        PP("       folderId       = " + folderId);
        PP("       contentFileName= " + contentFileName);
        PP("       contentSize    = " + realSize[0]);

        FolderDesc folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterURL, replicaVaultId);

        PP("checkContentInVault 01");
        String path = folderDesc.getPath();
        PP("                              path=<" + path + ">");
 
        String fn = StoredItem.buildFileName(contentFileName);  
        PP("                              fn  =<" + fn + ">");
            
        LogHelper.devLog("Checking content written to directory=" + path + ", file name=" + fn);
        
        BackupedFile file = new BackupedFile(path,fn);
         
        if (!file.exists())
        {
            LogHelper.devError("ERROR: "+ file.getAbsolutePath() +"\t File does not exist.");
	    return -1;
        }
        
        if (file.getFileSize() != realSize[0])
        {
        	 LogHelper.devError("ERROR: "+ file.getAbsolutePath() +"\t File size does not match.");
	     return -1;
        }
        
	    LogHelper.devLog("Successfully checked " + realSize[0] + " to file " + file.getAbsolutePath());
        return folderDesc.getId();
    }    

    // -------------------------------------------------------------------------------------------------------
    private static long checkContentInMasterVault(Vault vault, long folderId, long contentFileName, long expectSize,
                                                        long[] realSize) throws WTException {
        // Master check: the file is looked for under the derived name in the vault's current
        // active folder, and a missing file or a length other than realSize[0] gives -1. A null
        // vault, a missing active folder or a folder without a local mount throw instead.
        FileFolder folder = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
       	    PP("storeContentInLocalMasterVault parameters");
            PP("              vaultId = " + (null == vault ? null : vault.getIdentity()));
            PP("             folderId = " + folderId);
            PP("      contentFileName = " + contentFileName);
            PP("          contentSize = " + realSize[0]);

            if (null == vault) {throw new WTException(RESOURCE, "10", null);}
        
		    SessionContext sc = SessionContext.newContext();
            try{         
		        SessionHelper.manager.setAdministrator();
	            folder = StandardFvService.getActiveFolder(vault);   
            }
            finally
            {
                SessionContext.setContext(sc);
            }
            
	    if (null == folder) {throw new WTException(RESOURCE, "10", null);}
	    long returnFolId = PersistenceHelper.getObjectIdentifier(folder).getId();
	    
            FvMount mount = StandardFvService.getLocalMount(folder);
            if (null == mount) {throw new WTException(RESOURCE, "11", null);}
            String path = mount.getPath();
            PP("                              path=<" + path + ">");
            String fn = StoredItem.buildFileName(contentFileName);
            PP("                              fn  =<" + fn + ">");
            LogHelper.devLog("Accepting content to be written to directory=" + path + ", file name=" + fn);
            
            
            // Uses a plain java.io.File, so the size compared is File.length of that one path,
            // whereas the replica check uses BackupedFile.getFileSize.
            java.io.File file = new java.io.File(path,fn);
            if (!file.exists())
            {
            	 LogHelper.devError("ERROR: "+ file.getAbsolutePath() +"\t File does not exist.");
                 return -1;
            }
            
            if (file.length() != realSize[0])
            {
       	    	 LogHelper.devError("ERROR: file "+file.getAbsolutePath()+"\t File size does not match.");
            	 return -1;
            }
            
            return returnFolId;
		}finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
            
    }

    // -----------------------------------------------------------------------------------------------------
    private static void PP(String message) {
        // All development logging in this class passes through here, prefixed with the class name.
        LogHelper.devLog("DoUploadToCache_Server: " + message);
    }

    /**
     * URLAuthenticator checks the request URL's authentication, and the result is handed to
     * LogHelper.assertTrue.
     */
    private static void authenticateRequest(HTTPRequest httpRequest) throws WTException {
        LogHelper.assertTrue(URLAuthenticator.checkAuthentication(httpRequest));
    }

    // -----------------------------------------------------------------------------------------------
    private static void chunk_doUploadToCache_Internal(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream, boolean isMaster,long vaultId, long folderId) throws WTException {
		
	    // Chunk header layout, in read order: the master URL, a long[2] addBytes {offset, chunk
	    // length}, then contentFileName, contentSize and realFolderId as Long objects; the chunk
	    // bytes follow. bizData receives {folder id, bytes stored}, which the shared second stage
	    // serializes like any other long[].
	    String masterURL;
	    long[] addBytes = new long[] {-1,-1};
	    long contentSize;
	    long contentFileName;
	    long realFolderId;
		long[] realFolderIdAndAddBytes = new long[] {-1,0};
	    
	    try {
			ObjectInputStream ois = new ObjectInputStream(inputStream);
	        masterURL       =              (String)(ois.readObject());
	        addBytes        =                (long[])(ois.readObject());
	        contentFileName =               (Long)(ois.readObject());
            contentSize     =               (Long)(ois.readObject());
	        realFolderId    =               (Long)(ois.readObject());
	    } catch (Exception e) {
				LogHelper.devExc(e, "chunk_doUploadToCache_Internal: Read header from HTTPRequest");
	            return;
	    }
	    
	    // Only the request carrying the first chunk (no bytes written yet) is authenticated.
		if (addBytes[0] == 0)
			authenticateRequest(httpRequest);
    
	    // A store failure that escapes as an exception returns without setting bizData, whereas a
	    // WTException absorbed inside the store methods yields {-1, 0}.
	    try {
        	if (isMaster) {
        		realFolderIdAndAddBytes = chunk_storeContentInVaultOnMaster(vaultId, folderId, realFolderId, addBytes, contentFileName, contentSize, inputStream);
        	} else {
        		realFolderIdAndAddBytes = chunk_storeContentInReplicaVault(masterURL, vaultId, folderId, realFolderId, addBytes, contentFileName, contentSize, inputStream);
        	}
        } catch (Exception e) {
			LogHelper.devExc(e, "doUploadToCache_Internal: store content in " + (isMaster ? "local master" : "replica") + " vault");
            return;
        }
	    httpRequest.bizData = (Object)(realFolderIdAndAddBytes);
	}

	// -----------------------------------------------------
	// Stores one chunk of a file in the replica vault, writing addBytes[1] bytes
	// after the addBytes[0] bytes already stored. Returns the folder id and the
	// number of bytes stored so far.
	private static long[] chunk_storeContentInReplicaVault(String masterURL, long vaultOnRemoteSiteId, long folderId,
																 long realFolderId, long[] addBytes, long contentFileName, long contentSize,
																 InputStream inputStream) throws WTException {
        // The first chunk asks the replica service for a folder; later chunks fetch the folder
        // named in realFolderId through the master URL. The master's file count grows only with
        // the first chunk, and a WTException makes the method return {-1, 0}.
        FolderDesc folderDesc = null;
		long[] returnVal = new long[] {-1,0};

	    PP("storeContentInReplicaVault parameters");
	    PP("            masterURL = " + masterURL);
	    PP("  vaultOnRemoteSiteId = " + vaultOnRemoteSiteId);        
	    PP("             folderId = " + folderId);
	    PP("         realFolderId = " + realFolderId);
	    PP("             addBytes = [" + addBytes[0] + "],[" + addBytes[1] + "]");
        PP("      contentFileName = " + contentFileName);
	    PP("          contentSize = " + contentSize);
        Vector updatedFolds = new Vector();
        try{
        	if (addBytes[0] == 0) {
	        	folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterURL, vaultOnRemoteSiteId, updatedFolds);  
	    	} else {
	    		
	    		folderDesc = ReplicaServerHelper.service.getFolderDescById(masterURL, realFolderId);
	    	      // A later chunk aimed at a folder marked read-only is reported through
	    	      // LogHelper.userExc with key "12".
	    	      if (folderDesc.isReadOnly()){
	    	      LogHelper.userExc(new IOException(), RESOURCE, "12");
	    	      }
	    	}
	        PP("storeContentInReplicaVault 01");
	        String path = folderDesc.getPath();
	    
	        PP("    path = <" + path + ">");
         
	        String fn = StoredItem.buildFileName(contentFileName);  
	        PP("fileName = <" + fn + ">");
	        LogHelper.devLog("Accepting content to be written to directory=" + path + ", file name=" + fn);
	      
	        BackupedFile file = new BackupedFile(path,fn);
	     
	        FvFileStreamWriter w = new FvFileStreamWriter();
	        long exactSize = -1;
	        try {
	        	exactSize = w.storeChunkedStream(inputStream, file, fn, addBytes[0], addBytes[1], contentSize);
	        }
	        catch (FvFileCanNotBeStored ex)
	        {
	        	if(w.isWriteException())
	        	{
	        		LogHelper.devLog("marking folder readonly - " + folderDesc);
	        		folderDesc.setReadOnly(true);
	        		// The root folder may be absent here, so it is marked only when present.
	        		if(null != folderDesc.getRootFolderDesc())
	        		{
	        			LogHelper.devLog("marking root folder readonly - " + folderDesc.getRootFolderDesc());
	        			folderDesc.getRootFolderDesc().setReadOnly(true);
	        		}
	           		updatedFolds.add(folderDesc);
	        	}
		    
	        	throw ex;
	        }
	    	long postWriteFileSize = file.getFileSize();
	    	if (exactSize != addBytes[1] ||
	    		postWriteFileSize != (addBytes[0] + addBytes[1]) ||
	    		postWriteFileSize > contentSize) {
	        	LogHelper.devError("Post-write chunk.  Erroneous file size.  Expected [" + addBytes[0] + "], " +
	        					   "Real size [" + postWriteFileSize + "]");
	    	}
			LogHelper.devLog("Successfully wrote " + addBytes[1] + " to file " + file.getAbsolutePath());
	        if (addBytes[0] == 0) {
	        	StandardReplicaService.updateNoOfFilesCount(masterURL, folderDesc.getId(), 1);
	        }
	    
		    returnVal[0] = folderDesc.getId();
		    returnVal[1] = addBytes[0] + addBytes[1];
        } catch (WTException wte) {
			LogHelper.logExc(wte, "");
		} finally {
           // Folders queued by the folder lookup or by a failed write are sent to the master even
           // when the chunk failed.
           StandardReplicaService.markFoldersReadOnlyOnMaster(updatedFolds,masterURL);            
        }
        return returnVal;
    }
    
    /**
     * Reads a multipart upload request and stores the posted files in the vault.
     * 
     * @param httpRequest
     * @param httpResponse
     */
    public static void doMultiPartUploadToCache_Server(HTTPRequest httpRequest, HTTPResponse httpResponse, InputStream inputStream, boolean isMaster) throws WTException{
		// Body parts are read in order, so the descriptor array and Master_URL fields must come
		// before the file parts they describe. Named fields set state (mode, descriptors, master
		// URL, chapter info) and are also echoed into feedBackTable; each file part is stored and
		// its descriptor goes into descriptorTable. bizData ends as {feedBackTable,
		// descriptorTable}, unless a WTTransportException not caused by an expired URL is
		// rethrown.
		LogHelper.devLog(" Content Type = " + httpRequest.getProperty("cgi.content_type"));
    	LogHelper.devLog("Getting information for uploading to cache server");
    	String boundary =  httpRequest.getProperty("cgi.multipart_boundary");
    	Properties prop =  httpRequest.splitQueryString();
    	String vaultId =  prop.getProperty("VaultId");
    	String folderId =  prop.getProperty("FolderId");
    	String checkSum =  prop.getProperty("CheckSum");
    	String cLocale = null;
        Map paramMap = httpRequest.getParameterMap();
        if(null != paramMap)
        {
        	Object obj = paramMap.get(CLIENT_LOCALE);
        	if(null != obj)
        	{
        	  String[] locStrs = (String[])obj;
        	  cLocale= locStrs[0];
        	  LogHelper.devLog(" cLocale = " + cLocale);
        	}
        }
    	
    
    	LogHelper.devLog(" Vault Id = " + vaultId);
    	LogHelper.devLog(" Folder Id = " + folderId);
    	
    	String[] descriptorPairs = null;
    	String masterUrl = null;
    	
    	// The three query values are parsed before the try, so a missing or non-numeric VaultId,
    	// FolderId or CheckSum throws NumberFormatException out of this stage.
    	long vId= Long.parseLong(vaultId);
    	long fId = Long.parseLong(folderId);
    	long chkSum= Long.parseLong(checkSum);
    	
    	// Maps each named field to a Vector of its values. UPLOAD_FEEDBACK starts with an empty
    	// Vector, so the error handlers can insert into it without a null check.
    	Hashtable feedBackTable = new Hashtable();
    	Hashtable descriptorTable = new Hashtable();
    	
    	// Populate the feedback vector
    	
    	feedBackTable.put(UPLOAD_FEEDBACK, new Vector());
    	MultiPartUploadMode uploadMode = null;
    	
    	long realFolderId = -1;
    	
    	try {
	    	// The flag is reset to FALSE before authentication; the WTTransportException handler
	    	// below answers with URL_EXPIRED only if the flag is TRUE by then.
	    	MethodContext mc = MethodContext.getContext();
	    	if(null != mc)
	    	{
	    		mc.put("URL_EXPIRED_DURING_AUTHENTICATION",Boolean.FALSE);
	    	}
	        authenticateRequest(httpRequest);
	
	        // MPInputStream splits the body at the boundary, and strings from named fields are
	        // read as UTF-8.
	        MPInputStream is = new MPInputStream( inputStream, boundary);
	        is.setEncoding("UTF8");
	        
	        // Index into descriptorPairs. It advances once per stored single file and once per
	        // finished chaptered file, so file parts must arrive in descriptor order.
	        int selectedIndex = 0;
	        String[] copyChapters = null;
            
	        int noOfChapters = -1;
            String delegateClass = null;
	        String prevContentData = null;
            // Stays true until a chaptered-upload-info field arrives; while it is true, a file
            // part in MULTICHAPTER mode is stored as a plain single file.
            boolean isFirstPartChapterd = true;

	    	while(is.hasMoreObjectBodies()) {
	    		// A body counts as a file only when its filename header is present and non-empty;
	    		// other bodies that have a name header are form fields.
	    		if(is.containsBodyHeader("filename") && null!= is.getBodyHeader("filename") && is.getBodyHeader("filename").length() > 0) {
	    			 
	    			if(LogHelper.VERBOSE){
		    			    LogHelper.devLog("filename = " + is.getBodyHeader("filename"));
	    			  }
	    		    // A file part that arrives before the master URL or the descriptors is only
	    		    // reported through devError here.
	    		    if(null ==  masterUrl || null == descriptorPairs) {
	    		    	LogHelper.devError("Master URL or cache Descriptor not found " );
	    		    }
	   				try {
	         			// When no descriptor array has arrived, uploadMode is null, neither branch
	         			// runs and the file body is not stored.
	         			if(uploadMode == MultiPartUploadMode.MULTIFILE) {
	         				// store each file in complete mode
	         				// we know the index of the file in cache descriptor
	         				CachedContentDescriptor  ccd = storeSingleFile(masterUrl, vId, fId,
	         								descriptorPairs[selectedIndex],  isMaster, cLocale, is, feedBackTable);
	         				if(LogHelper.VERBOSE){
	    	        			LogHelper.devLog("ccd = " + ccd);
	    	        		}
                            // Keyed by the part's name field, so when two file parts share a name,
                            // only the later descriptor is kept.
                            descriptorTable.put(is.getBodyHeader("name"), ccd);
         					selectedIndex++;
	         		   } else if(uploadMode == MultiPartUploadMode.MULTICHAPTER ) {
	         			   if(selectedIndex >= descriptorPairs.length) {
	         				   LogHelper.devError("Cannot upload more files than specified in cache descriptor array");
	         			   }
	         			   String descriptor = descriptorPairs[selectedIndex];

	         			   // Descriptor fields are colon-separated: stream id, logical file name
	         			   // number, content identity, and for single files an optional size.
	         			   String[] parts = descriptor.split(":");
	         			   
	         			   if (isFirstPartChapterd) {
					   
	         				   CachedContentDescriptor  ccd = storeSingleFile(masterUrl, vId, fId,
					         descriptor,  isMaster, cLocale, is, feedBackTable);
			        
	         				   if(LogHelper.VERBOSE){
                                 LogHelper.devLog("ccd = " + ccd);
	         			   	   }
	         			   	   descriptorTable.put(is.getBodyHeader("name"), ccd);
					   
	         			   	   selectedIndex++;
	         			   } else {
	         				   // The chapter settings come from the chaptered-upload-info field
	         				   // read before this part. The client chapters are read from the same
	         				   // multipart stream and may span several further bodies.
	         				   CachedChapteredContentDescriptor cccd = storeChapteredFiles(parts, noOfChapters, 
			                  	masterUrl, vId, realFolderId, isMaster, is,delegateClass, copyChapters, prevContentData);
			        		
	         			   	   if(LogHelper.VERBOSE){
                                 LogHelper.devLog("cccd = " + cccd);
	         			   	   }

	         			   	// The key is "cccd" plus the stream id, e.g. "cccd101". The state is
	         			   	// then reset, so the next chaptered file needs its own
	         			   	// chaptered-upload-info field.
	         			   	descriptorTable.put("cccd"+cccd.getStreamId(), cccd);

	         			   	copyChapters = null;
	         			   	noOfChapters = -1;
	         			   	delegateClass = null;
	         			   	prevContentData = null;
	         			   	isFirstPartChapterd = true;
	         			   	selectedIndex++;
	         			   }
         			   }
	     			} catch (WTException wte)  {
	    			 	// The message goes to the front of the feedback list and the loop
	    			 	// continues with later bodies, so one failed file does not stop the
	    			 	// others.
	    			 	Vector msgs = (Vector)feedBackTable.get(UPLOAD_FEEDBACK);
	    			 	msgs.add(0,wte.getMessage());
	    			 	LogHelper.logExc(wte,"Exception in doMultiPartUploadToCache_Server");
	    			 	// skip the rest of this body
	    			 	byte[] buffer = new byte[1024];
	    			 	while(is.read(buffer, 0, buffer.length) > 0);
	    			 }
	    			continue;
	    		} else if(is.containsBodyHeader("name")) {
	    			String headerName = is.getBodyHeader("name").trim();
	    			LogHelper.devLog("name = " + headerName);
	    			// readString consumes the field value, decoded as UTF-8.
	    			String content = is.readString();
	    			
	    			if(headerName.equalsIgnoreCase("CacheDescriptor_array")) {
	    				uploadMode = MultiPartUploadMode.MULTIFILE;
	    				// Descriptors are separated by ';'. Example:
	    				// "101:5001:idA:2048;102:5002:idB" gives two descriptors, the second
	    				// without a size.
	    				descriptorPairs = content.split(";");
	    				if(LogHelper.VERBOSE){
			    			LogHelper.devLog("CacheDescriptor_array = " + Arrays.toString(descriptorPairs));
			    		}
		        	} else if(headerName.equalsIgnoreCase("ChapteredCacheDescriptor_array")) {
		        		uploadMode = MultiPartUploadMode.MULTICHAPTER;
		        		descriptorPairs = content.split(";");
		        		if(LogHelper.VERBOSE){
			    			LogHelper.devLog("ChapteredCacheDescriptor_array = " + Arrays.toString(descriptorPairs));
			    		}
		    		}else if(headerName.equalsIgnoreCase("chaptered-upload-info")) {
		    			// The field content has one key=value per line, e.g.
		    			// "upload-chapters-count=3", "delegate=<class>",
		    			// "prev-content-data=<id:sid:sign>", plus any number of
		    			// "copyChapters=<name:size[:checksum]>" lines. For count, delegate and
		    			// previous data the first match wins; copyChapters lines accumulate.
		    			isFirstPartChapterd = false;
		    			String[] values = content.split("\n");
		    			String regExNoOfChp = "upload-chapters-count=(\\d+)";
		    			String regExDlget = "delegate=(.*)";
		    			String regExPrev = "prev-content-data=(.*)";
		    			String regExCopy = "copyChapters=(.*)";

		    			List<String> chaptersToCopy = new ArrayList<String>();
		    			
		    			for(int i=0;i<values.length;i++) {
		    				String value = values[i].trim();
		    				// String.matches requires the whole trimmed line to fit the pattern.
		    				// split("=")[1] keeps only the text between the first '=' and any
		    				// second one, whereas prev-content-data keeps everything after the
		    				// first '='.
		    				if(noOfChapters == -1 && value.matches(regExNoOfChp)) {
		    					String str = value.split("=")[1];
		    					noOfChapters = Integer.parseInt(str);
		    					LogHelper.devLog("Client will upload "+ noOfChapters +" chapters");
		    				} else if(delegateClass == null && value.matches(regExDlget)) {
		    					delegateClass = value.split("=")[1];
		    				} else if(prevContentData == null && value.matches(regExPrev)) {
		    					prevContentData = value.substring(value.indexOf("=")+1);
		    					if (prevContentData.isEmpty()) {
		    						LogHelper.devLog("Previous contentdata is missing");
					   			} else {
					    			LogHelper.devLog("Previous contentdata with sid and sign is " + prevContentData);
					   			}

		    				} else if (value.matches(regExCopy)) {
		    					chaptersToCopy.add(value.split("=")[1]);
		    				}
		    			}
		    			
		    			// A missing count stays at -1 and is only reported through devError.
		    			if(noOfChapters == -1) {
		    				LogHelper.devError("Missing header upload-chapters-count");
		    			}
		    			
		    			if(delegateClass == null) {
		    				delegateClass = UploadToCacheConstants.DEFAULT_DELEGATE_NAME;
		    			}
		    			LogHelper.devLog("Delegate to store file " + delegateClass);
		    			
		    			if(!chaptersToCopy.isEmpty())
		    			  {    	
		    				String[] arr =   new String[chaptersToCopy.size()];
		    				copyChapters = chaptersToCopy.toArray(arr);
		    				if(LogHelper.VERBOSE){
			    				LogHelper.devLog("Client requested following chapters to be copied " + Arrays.toString(copyChapters));
			    			}
		    			  }
		    		}
	    			
	    			// Master_URL can arrive as any field and, like every other field, also goes
	    			// into feedBackTable.
	    			if(headerName.equalsIgnoreCase("Master_URL")) {
			        	masterUrl = content;
			        	LogHelper.devLog("Master url is : " + masterUrl);
			        }
	    			
	    			// Every named field, including the descriptor arrays and the chapter info, is
	    			// echoed into feedBackTable under its name, and repeated names accumulate in
	    			// one Vector.
	    			if(feedBackTable.containsKey(headerName)) {
	    				Vector v = (Vector)feedBackTable.get(headerName);
	    				v.add(content);
	    				feedBackTable.put(headerName, v);
	    			} else {
	    				Vector v = new Vector();
	    				v.add(content);
	    				feedBackTable.put(headerName, v);
	    			}
		        }
		    }
		   	 
		
    	} catch(WTTransportException wte) {
    		// If the URL was flagged as expired during authentication, the response gets status
    		// 500 with reason and header URL_EXPIRED, and the flag is removed. Otherwise,
    		// including when no method context exists, the exception is rethrown and bizData is
    		// not set.
    		Boolean urlExpired = null ;
    		MethodContext mc = MethodContext.getContext();
    		if(null != mc)
    		{
    		   urlExpired = (Boolean)mc.get("URL_EXPIRED_DURING_AUTHENTICATION");
    		}
    		
    		if(null != urlExpired && urlExpired){
            //return 500 error to the client
    		    LogHelper.logExc(wte, "URL Expired");
			    httpResponse.setHeader("URL_EXPIRED","true");
			    httpResponse.setStatus(500, "URL_EXPIRED");
			    mc.remove("URL_EXPIRED_DURING_AUTHENTICATION");
    		} 
    		else {
    			throw wte;
    		}
    	} catch (IOException e) {
  		 	// An IOException ends the loop; its message goes to the front of the feedback list,
  		 	// and the tables built so far are still returned.
  		 	Vector msgs = (Vector)feedBackTable.get(UPLOAD_FEEDBACK);
		 	msgs.add(0,e.getMessage());
    		LogHelper.logExc(e, "doMultiPartUploadToChache_Server : IOException while reading or writing the content file");
    	} catch (Throwable w) {
    		// Any other Throwable is wrapped only for logging. The message inserted is the
    		// wrapper's, which Exception(Throwable) sets to the cause's toString.
    		Exception ew = new Exception(w);
    		LogHelper.logExc(ew,"doMultiPartUploadToChache_Server : Caught throwable while storing content in vault.");
    		Vector msgs = (Vector)feedBackTable.get(UPLOAD_FEEDBACK);
		 	msgs.add(0,ew.getMessage());
    	}
    	
    	// Fixed layout read by the second multipart stage: index 0 holds the feedback table and
    	// index 1 the descriptor table.
    	Object[] bizResult = new Object[2];
    	bizResult[0] = feedBackTable;
    	bizResult[1] = descriptorTable;
    	
    	httpRequest.bizData = bizResult;
    	
    
    }
    
    
   private static CachedContentDescriptor storeSingleFile (String masterUrl, long vaultId, long folderId,
		                                                 			  String descriptor,
		                                                 			  boolean isMaster, String cLocale, InputStream inputStream,
		                                                 			  Hashtable feedBackTable ) throws WTException{
	   
   	    // Parses "ownerId:logicalName[:contentIdentity[:size]]", stores one file part and
   	    // describes the result. With isMaster false the file goes to the local vault's active
   	    // folder; with true it goes to a folder chosen through the master at masterUrl. realSize
   	    // starts at -1, so the store method replaces it with the count written. Example:
   	    // "101:5001:idA:2048" gives owner 101, a file named from 5001 and identity idA; writing
   	    // 2048 bytes yields size 2048, matching the client.
   	    String[] parts = descriptor.split(":");
   	    long ownerId = Long.parseLong(parts[0]);
	   	long sourceLoc = Long.parseLong(parts[1]);
	   	long realFileId = -1;
	   	Vault vault = null;
	   	long[] realSize = new long[] {-1};
	   	long chk = 0;

   	    if (!isMaster) {
			// vault is always null at this point, so it is looked up on every call.
			if (vault == null)
				vault = FvServerHelper.service.getLocalVault(vaultId);
			realFileId = storeContentInVaultOnMaster(vault, folderId, sourceLoc, ownerId, inputStream, realSize);
        } else {
              realFileId = storeContentInVaultOnRemote(masterUrl, vaultId, folderId, sourceLoc, ownerId, inputStream, realSize);
        }
	 	 
	   	 String contentIdentity = null;
	   	 // With fewer than three fields, the content identity stays null and a warning is logged.
	   	 if(parts.length >= 3) {
	   	 	contentIdentity = parts[2];
	   	 } else {
				LogHelper.devLog("************************************************************************");
				LogHelper.devLog(" Warning : ContentIdentifier & file  sizes are not provided in cache descriptor array. Please add them." );
				LogHelper.devLog("************************************************************************");
	   	    }
	   	    long serverFileSize = -1;
	   	    
	   	    
	   	      // get Server file size if provided by the client 
			  if(parts.length == 4)
				    //store the size from the client as long as parts.length 4
				    serverFileSize = Long.parseLong(parts[3]);
			 
			 // The client's size is checked only when exactly four fields were sent; a mismatch is
			 // reported through devError.
			 if(serverFileSize !=-1 && realSize[0] != serverFileSize ){
			   LogHelper.devError("File size do not match with the size of content uploaded");
		    }
			 
			 // An empty file is still stored and described. When empty files are not allowed, a
			 // message localized to cLocale, or to the session locale if there is none, is added
			 // to the front of the feedback list.
			 if (realSize[0] == 0) {
			     if(!UploadToCacheHelper.isEmptyFileValid()){			    	 
					   Vector msgs = (Vector)feedBackTable.get(UPLOAD_FEEDBACK);
						 String msg = "Empty file is not allowed";
						 
						 Locale locale = null;						 
						 if(null!=cLocale)
						 {
							 locale =LocaleUtilities.makeLocale(cLocale);
						 }
						 else
						 {
							 locale = SessionHelper.getLocale();
						 }
						 msg =WTMessage.getLocalizedMessage( "wt.content.contentResource" ,contentResource.EMPTY_FILE, null,locale);			 
						 msgs.add(0,msg);   			
			      }
		    }
			 
			// The folder id goes in the second position, the bytes written in the third, and the
			// checksum is always 0.
			CachedContentDescriptor ccd = new CachedContentDescriptor(ownerId, realFileId , realSize[0], chk, contentIdentity);
		   	return ccd;   
	}
	
   /**
    * Builds one chaptered file in a fixed order: reflectively instantiate the delegate the client
    * named, get a new output file, copy any chapters from previous content after verifying its
    * signature, then add chapters from the multipart stream until noOfChapters is reached. Only a
    * full count finishes the delegate and fills the descriptor. A WTException caused by an
    * IOException other than ZipException, while the target directory exists, marks the folder
    * read-only before being rethrown.
    */
   private static CachedChapteredContentDescriptor storeChapteredFiles (String[] parts, int noOfChapters, String masterUrl, long vaultId, long realFolderId, 
								                                             boolean isMaster, MPInputStream inputStream,
		                                                                     String delegate, String[] chapterToCopy, String prevContentData) throws WTException{        
       
	   CachedChapteredContentDescriptor ccd = new CachedChapteredContentDescriptor();
	   long[] folderId = new long[] {-1};
	   BackupedFile bufos = null;
	   BackupedFileOutputStream fos = null;
 	
       try {
        	
        // Both inconsistencies are only reported through devError.
        if(noOfChapters == 0 && chapterToCopy == null) {
        	LogHelper.devError("Copy chapter information is required if no of chapters is 0");
        }
        if(chapterToCopy != null && prevContentData == null) {
        	LogHelper.devError("Previous content data cannot be null if you want to copy chapters");
        }
        long streamId =  Long.parseLong(parts[0]);
        // The class must have an accessible no-argument constructor and implement
        // ChapteredContentReadWriteDelegate. Lookup and instantiation failures become WTException
        // below, while a wrong type throws ClassCastException.
        Class delegeteClass = Class.forName(delegate);
        ChapteredContentReadWriteDelegate delegateObj = (ChapteredContentReadWriteDelegate)delegeteClass.newInstance();
            
        // Fills folderId[0] with the chosen folder and throws FvFileAlreadyExists if the target
        // file already exists.
        bufos = getOutputFile(isMaster, masterUrl, vaultId, realFolderId, Long.parseLong(parts[1]), folderId);
        
        LogHelper.devLog("output file = " + bufos);
        
		try {
			fos = new BackupedFileOutputStream((BackupedFile)bufos, false);

		} catch (IOException ioe) {
			throw new FvFileCanNotBeStored(ioe, RESOURCE, "17", null);
		}
		
		// The delegate writes every chapter into this stream, whether it was copied or uploaded.
		delegateObj.setOuput(fos);
	   
         String[] copiedChapterNames = null;
			
          int countExistingChapters = 0;
          if(null != chapterToCopy) {
        	   
        	   if(null == prevContentData) {
        		   LogHelper.devError("Previous content data not provided.");
        	   } 
        	   
        	   // The format is "streamId:sid:sign". The signature over sid is verified before any
        	   // chapter is copied, and the stream id is compared with the descriptor's; a
        	   // mismatch is only reported through devError.
        	   String[] data = prevContentData.split(":");
        	   String sid  =  data[1];
        	   String sign = data[2];
        	   verifyPrevContentSign(sid, sign);
        	   long id = Long.parseLong(data[0]);
        	   if (id != streamId) {
        		   LogHelper.devError("Previous content data is being used with the wrong streamid " + streamId + " should be used with " + id);
        	   }
			   
			   copiedChapterNames = new String[chapterToCopy.length];
    		   
			   // sid is passed as the '|'-separated source description that
			   // storePreviousChapteredFiles parses.
			   countExistingChapters = storePreviousChapteredFiles(chapterToCopy, sid, isMaster, masterUrl, delegateObj,folderId,  copiedChapterNames);
			   
			   if(countExistingChapters != chapterToCopy.length) {
				   LogHelper.devError("Not able to store correct number of chapters");
			   }
		   }
            
           // store from the client stream
	           List chapterNames = new ArrayList(); 
	           List fileSizes = new ArrayList(); 
	           List checksums = new ArrayList(); 
	           // Chapter numbering continues after the copied chapters. Example: 2 copied chapters
	           // with noOfChapters 5 means 3 chapters are read from the client. The first of them
	           // is the current body; between chapters, bodies without a filename are skipped and
	           // recorded nowhere. If the stream ends early, the loop stops and the count check
	           // below reports it.
	           while(countExistingChapters < noOfChapters) {
	        	   storeClientChapteredFile(inputStream, countExistingChapters, isMaster, masterUrl, delegateObj, chapterNames,fileSizes,checksums, folderId, streamId);
	        	   countExistingChapters++;
	        	   if(countExistingChapters < noOfChapters) {
	        		   // verify whether their are moe chapters to be stored
	        		   boolean foundMoreFiles = false;
	        		   while(inputStream.hasMoreObjectBodies())  {
	        			   if(inputStream.containsBodyHeader("filename") && null!= inputStream.getBodyHeader("filename") && inputStream.getBodyHeader("filename").length() > 0) {
		    			    foundMoreFiles = true;
		    			    break;
	        			   }
	        		   }
	        		   if(!foundMoreFiles) {
	        			   // terminate the loop
	        			   break;
	        		   }
	        	   }
	           }
	           
	           if(noOfChapters == countExistingChapters) {
	        	   delegateObj.finish();
	        	   // fos is cleared after finish, so the finally block leaves the stream to the
	        	   // delegate.
	        	   fos = null;

	        	   // Called with folderId[0] and masterUrl on both the local and the replica path.
	        	   StandardReplicaService.updateNoOfFilesCount(masterUrl, folderId[0], 1);
	               
	        	   String[] chapters = new String[chapterNames.size()];
	        	   long[] sizes = new long[fileSizes.size()];
	        	   String[] chksums = new String[checksums.size()];
	               
	               for(int i=0; i < fileSizes.size(); i++) {
	            	   sizes[i] = ((Long)fileSizes.get(i)).longValue();
	               }
	            	   
	        	   ccd.setChecksum(0); // checksum for complete file is ignored
	        	   ccd.setContentIdentity(parts[2]);
    		   
                   // The size is read from disk after finish, so it covers every chapter written.
                   ccd.setFileSize(bufos.getFileSize());
    	
                   ccd.setFolderId(folderId[0]);
	        	
                   ccd.setStreamId(streamId);
	           
                   ccd.setChapterNames((String[])chapterNames.toArray(chapters));
	        	
                   ccd.setFileSizes(sizes);
	        	
                   ccd.setChecksums((String[])checksums.toArray(chksums));
	        	
                   ccd.setDelegateName(delegeteClass.getName());
	        	
                   // copiedChapterNames stays null when nothing was copied.
                   ccd.setRetainedChapters(copiedChapterNames);
	           
                   return ccd;
	           }
	           else
	           {   
	        	   // On a count mismatch, the descriptor returned below carries only its defaults.
	        	   LogHelper.devError("Chapter count do not match with the count of chapters uploaded");
	           }
	        	    
            return ccd;
        }catch(ClassNotFoundException cnf) {
           	throw new WTException(cnf);
        } catch (InstantiationException ie) {
          	throw new WTException(ie);
        } catch (IllegalAccessException iae) {
         	throw new WTException(iae);
        } catch (IOException ioe) {
			throw new WTException(ioe);
        }     catch(WTException ie) {
        	Throwable t = ie.getCause();
        	// ZipException, which the chapter methods log as a packaging error, is excluded. Only
        	// other IO failures, while the output file's parent directory still exists, mark the
        	// folder read-only.
        	if(null != t && (t instanceof IOException) && !(t instanceof ZipException) && bufos != null && bufos.getFirstFile().getParentFile().exists()) {
        		  LogHelper.devLog("The root cause of WTException is IOException. Folder of file " + bufos.getAbsolutePath() + " exists. Marking folder read only");
        		  markFolderReadOnly(isMaster, masterUrl, folderId);
        	} 
        	throw ie;
        } finally {
        	// The stream is closed here only on paths that did not reach finish, and a close
        	// failure is logged so that it does not hide the original exception.
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (Exception ce) {
        			LogHelper.devExc(ce, "storeChapteredFiles: closing output file");
        		}
        	}
        }
	  	
   }
  	
   /**
    * Copies chapters out of previously stored content. prevContentData is split on '|': field 0
    * names the reader delegate class, field 1 is "local" or "remote", and the remaining fields
    * locate the content. With isMaster true the input comes from getInputFileOnReplica, otherwise
    * from getInputFileOnMaster. Each "name:size[:checksum]" entry is read through the reader
    * delegate and added to outputDelegate, and the number of copied chapters is returned.
    */
   private static int storePreviousChapteredFiles(String[] chaptersTocopy, String prevContentData, boolean isMaster, 
   										   String masterUrl, ChapteredContentReadWriteDelegate outputDelegate, long[] folderId, String[] copedChapters)  throws WTException {
	   int count = 0;
	   File tobeDeleted = null;
	   ChapteredContentReadWriteDelegate delegate = null;
	   try {
		   StringTokenizer tokenz = new StringTokenizer(prevContentData, "|");
		   String[] values = new String[tokenz.countTokens()];
		   int i = 0;
		   while(tokenz.hasMoreTokens()) {
			   values[i++] = tokenz.nextToken();
		   }
		   
		   Class delegateClass = Class.forName(values[0]);
		   delegate = (ChapteredContentReadWriteDelegate)delegateClass.newInstance();
		
		   File readUrlFile = null;
		   if(isMaster) {
			   readUrlFile = getInputFileOnReplica(values, isMaster, masterUrl);
			   
			   // When values[6] is present and false, getInputFileOnReplica has written a
			   // temporary copy, which is deleted in finally; otherwise the file is a stored vault
			   // file and is kept.
			   if(values[1].equals("remote")) {
				   boolean isMaxFileRead =  true;
				   if(values.length > 6) {
					   isMaxFileRead = Boolean.parseBoolean(values[6]);
				   }
				   if(!isMaxFileRead) {
				   	tobeDeleted = readUrlFile;
				   }
			   }
		   } else {
			   // just the reverse case
			   readUrlFile = getInputFileOnMaster(values);
			  
			   // StreamData content was copied into a temporary file by getInputFileOnMaster, so
			   // that file is deleted in finally.
			   if(values[2].equals(StreamData.class.getName())) {
			    tobeDeleted = readUrlFile;
			   }
		   }
		   
		   LogHelper.devLog("Input file = " + readUrlFile);
		   
		   delegate.setInput(readUrlFile);
		   // An empty list means every chapter of the previous content, each given size -1 so that
		   // no size check applies.
		   if(null == chaptersTocopy || chaptersTocopy.length == 0) {
			   List chapters = delegate.getAllChapterNames();
			   chaptersTocopy = new String[chapters.size()];
			   for(i=0; i<chapters.size(); i++) {
				   chaptersTocopy[i] = (chapters.get(i))+":"+(-1);
			   }
		   } 
		   
		   for(i=0; i<chaptersTocopy.length; i++) {
			   // Example: "part1:2048:abc" copies chapter part1, expects 2048 bytes and passes
			   // checksum "abc"; without a third field the checksum is "0".
			   String[] nameNsize = chaptersTocopy[i].split(":");
			   String name = nameNsize[0];
			   long size = Long.parseLong(nameNsize[1]);
			   String checksum = "0";
			   if(nameNsize.length > 2) {
				   checksum = nameNsize[2];
			   }
			   InputStream in = delegate.getChapter(name);
			   // A missing chapter is only reported; the null stream is still handed to
			   // addChapter.
			   if(in == null) {
				   LogHelper.devError("Chapter ["+name+"] not found.");
			   }
			   
			   long exactSize =-1;
			   try {
				   exactSize = outputDelegate.addChapter(name, in, size, checksum);
				   // copedChapters is filled by index, so it must be at least as long as
				   // chaptersTocopy.
				   copedChapters[i] = name;
			   }catch(IOException ie) {
				   if(ie instanceof ZipException) {
				   PP("Error while packaging chapter");
				   }
				   throw new WTException(ie);
			   }
			   
			   if(size != -1 && exactSize != size) {
				   LogHelper.devError("File size do not match with the size of content uploaded");
			   }
			   count++;
		   }
	   } catch(ClassNotFoundException cnf) {
		   throw new WTException(cnf);
	   } catch (IllegalAccessException iae) {
			  throw new WTException(iae);
	   } catch (InstantiationException ie) {
		      throw new WTException(ie);
	   }
	   finally{
		   // Runs even on failure: the temporary input file is removed and the reader delegate is
		   // finished.
		   if(tobeDeleted != null) {
		     tobeDeleted.delete();
		    }
		   if(delegate != null) {
		    delegate.finish();
		    }
		   }
	   return count;
   }
    
   private static void storeClientChapteredFile(MPInputStream inputStream, int countAdded, boolean isMaster,
	String masterUrl, ChapteredContentReadWriteDelegate delegate, List<String> chapterNames,List<Long> fileSizes,List<String> checksums,long[] folderId, long streamId) throws WTException{
     
     // Chapter details come from the x-ptc-* body headers, but a name field of the form
     // "chapter:size[:checksum]" overrides name, size and checksum. Example: the name
     // "part2:512:xyz" gives chapter part2 of 512 bytes with checksum xyz.
     String chapterName = inputStream.getBodyHeader("x-ptc-chapter-name");   
   	 String size = inputStream.getBodyHeader("x-ptc-chapter-size"); 
   	 String chapterCheckSum = inputStream.getBodyHeader("x-ptc-chapter-checksum"); 
   	 String sid = inputStream.getBodyHeader("x-ptc-stream-id"); 
   	 if(LogHelper.VERBOSE) {
   		LogHelper.devLog("storeClientChapteredFile : x-ptc-chapter-name = " + chapterName);
    }
   	 if(LogHelper.VERBOSE) {
        LogHelper.devLog("storeClientChapteredFile : x-ptc-chapter-size = " + size);
    }
   	 if(LogHelper.VERBOSE) {
       LogHelper.devLog("storeClientChapteredFile : x-ptc-chapter-checksum = " + chapterCheckSum);
   	 }
   	 if(LogHelper.VERBOSE) {
       LogHelper.devLog("storeClientChapteredFile : x-ptc-stream-id = " + sid);
   	 }
   	 if(inputStream.getBodyHeader("name").contains(":")) {
   		 String[] parts = inputStream.getBodyHeader("name").split(":");
   		 if(LogHelper.VERBOSE) {
         	LogHelper.devLog("storeClientChapteredFile : name = " + Arrays.toString(parts));
   	 	 }
         chapterName = parts[0];
         size        = parts[1];
         if(parts.length > 2) {
        	 chapterCheckSum = parts[2];
         }
   	 }
   	 
 
   	 // Missing headers are reported through devError. A null size or sid then makes Long.parseLong
   	 // throw NumberFormatException, which storeChapteredFiles does not wrap.
   	 if(chapterName == null) {
   		 LogHelper.devError("Missing header x-ptc-chapter-name");
   	 }
   	 
     if(size == null) {
    	 LogHelper.devError("Missing header x-ptc-chapter-size");
     }
     
     if(sid == null) {
    	 LogHelper.devError("Missing header x-ptc-stream-id");
     }
    
     long sidToBeAsso = Long.parseLong(sid);
     
     // The chapter's stream id must match the file's stream id; a mismatch is only reported.
     if (streamId != sidToBeAsso) {
    	    LogHelper.devError("There is mismatch between the content stream id: " + streamId + "and stream id associated to the chapter: " + sidToBeAsso 
   		 + " for chapter: " + chapterName);
   		 } 
     long chapterSize = Long.parseLong(size);
     
     if(null == chapterCheckSum) {
    	 chapterCheckSum = "0"; // ignore check sum at the moment
     }
  
     long exactSize = -1;
     try {
    	  // The chapter bytes are read from the current multipart body, and IO errors, including a
    	  // packaging ZipException, become WTException.
    	  exactSize = delegate.addChapter(chapterName, inputStream, chapterSize, chapterCheckSum);
     } catch(IOException ie) {
     if(ie instanceof ZipException) {
    	 PP("Error while packaging chapter");
      }
     throw new WTException(ie);
     }
     if(chapterSize !=-1  && (exactSize != chapterSize)) {
    	 LogHelper.devError("File size do not match with the size of content uploaded");
     }
     chapterNames.add(chapterName);
  	 // The list records the byte count actually added, not the size the client declared; the three
  	 // lists stay aligned by index.
  	 fileSizes.add(new Long(exactSize)); //here we send exact size of the file
     checksums.add(chapterCheckSum);
   }
   
   /**
    * With isMaster true, the folder is reported to the master as read-only. With false, the local
    * folder is marked read-only in its own transaction, as administrator, and the finally block
    * also passes the folder to StandardFvService.onSaveFailure whenever it was found.
    */
   private static void markFolderReadOnly(boolean isMaster, String master, long[] folderId) throws WTException {
	   if(isMaster) {
		   FolderDesc folderDesc = ReplicaServerHelper.service.getFolderDescById(master, folderId[0]);
		   Vector updFolders = new Vector();
		   updFolders.add(folderDesc);
		   StandardReplicaService.markFoldersReadOnlyOnMaster(updFolders,master);
		} else {
			SessionContext sc = SessionContext.newContext();
			FileFolder f = null; Transaction trx = null;
	        try{
                SessionHelper.manager.setAdministrator();
			    f = StandardFvService.getFolderById(folderId[0]);
			    if(null != f) {
			    	trx = new Transaction();
  			    	trx.start();
  			    	// The folder is locked and refreshed inside the transaction before its flag is
  			    	// tested, so the test and the save act on the current stored state; a folder
  			    	// that is already read-only is not saved again.
  			    	f = (FileFolder)PersistenceHelper.manager.lockAndRefresh(f);
                    if(!(f.isReadOnly())) {
		        	 f.setReadOnly(true);
		        	 PersistenceHelper.manager.save(f);
		        	 PP("Folder ["+f+"] marked as Read Only");
                    } 
                    trx.commit();
                    trx = null;
			    }
			   
             } catch (WTException wte){
               LogHelper.devExc(wte, "Error in markFolderReadOnly");
                throw wte;
             } finally {
            	 // Rollback runs only if commit was not reached; the session context is then
            	 // restored before the service call.
            	 if(trx != null) { trx.rollback(); }
                 SessionContext.setContext(sc);
                 if(f != null) {
                 	Manager s = ManagerServiceFactory.getDefault().getManager(FvService.class);
                 	if(s == null) { throw new WTException(RESOURCE, "40", new Object[] {"wt.fv.FvService"});}
                 	try {
                 		((StandardFvService)s).onSaveFailure(f);
                 	} catch (WTPropertyVetoException wpvt) {
                 		throw new WTException(wpvt);
                 	}
                 	
	             }
             }
		}
      }
   
   /**
    * Picks the target file for a chaptered upload and reports its folder id through folderId[0].
    * With isMaster true, a replica folder is chosen through the master and any folder changes from
    * the lookup are reported at once. With false, the local vault's active folder is used, looked
    * up as administrator. An existing file throws FvFileAlreadyExists carrying its path.
    */
   private static BackupedFile getOutputFile(boolean isMaster, String masterUrl, long vaultId, long realFolderId, long logicalName, long[]folderId) throws WTException {
	   BackupedFile bufos = null;
       FileFolder fileFolder = null;
	   if(isMaster) {
        Vector updatedFolders = new Vector();
		FolderDesc folderDesc = ReplicaServerHelper.service.findFolderToSaveFile(masterUrl, vaultId, updatedFolders);
		// The changed folders are reported before the null check, so they reach the master even
		// when no folder is returned.
		StandardReplicaService.markFoldersReadOnlyOnMaster(updatedFolders, masterUrl); 
		if(null == folderDesc) {
			throw new WTException(RESOURCE, "10", null); 
		}
        folderId[0] = folderDesc.getId();
		 
		 bufos = new BackupedFile(folderDesc.getPath(), StoredItem.buildFileName(logicalName));
	   } else {
		 SessionContext sc = SessionContext.newContext();
         try{
		        SessionHelper.manager.setAdministrator();
                fileFolder = StandardFvService.getActiveFolder(FvServerHelper.service.getLocalVault(vaultId));
          }
          finally
          {
            	SessionContext.setContext(sc);
          }
		 if (null == fileFolder) {throw new WTException(RESOURCE, "10", null);}
		 folderId[0] = PersistenceHelper.getObjectIdentifier(fileFolder).getId();
		 FvMount mount = StandardFvService.getLocalMount(fileFolder);
	     if (null == mount) {throw new WTException(RESOURCE, "11", null);}
		     
	     String fn = StoredItem.buildFileName(logicalName);
			     
	     bufos = new BackupedFile(mount.getPath(), fn);
	   }
	   if(null != bufos && bufos.exists()) {
		   throw new FvFileAlreadyExists(RESOURCE, "63", new Object[]{bufos.getAbsolutePath()});
		 }
	   return bufos;
   }
      
    /**
     * Second multipart stage: unpacks the two tables from bizData and renders them through the
     * FormGeneratorDelegate named by the "delegate" query parameter. When the factory returns no
     * delegate, nothing is written to the response.
     */
    public static void doMultiPartUploadToCache_Server(HTTPRequest httpRequest, HTTPResponse httpResponse) throws WTException {
		
		 Object[] response 			= (Object[])httpRequest.bizData;
		 Hashtable feedBackTable 		= (Hashtable)response[0];
		 Hashtable descriptorTable 	= (Hashtable)response[1];
		 String delegateClass  = httpRequest.splitQueryString().getProperty("delegate");
		 PP("doMultiPartUploadToCache_Server : DelegateClass" + delegateClass);
		 FormGeneratorDelegate delgate = FormGeneratorDelegateFactory.getDelegate(delegateClass);
		 if(null != delgate) {
		 	delgate.generateForm(httpResponse, feedBackTable, descriptorTable);
		 }
		
	}
	
	/**
	 * Adds up the first two numeric fields of each descriptor. Example: "101:5001" and "102:5002"
	 * give 101 + 5001 + 102 + 5002 = 10206, which must equal chkSum.
	 */
	private static void verifyCheckSum(String[] parts, long chkSum ) throws WTException {
		long v = 0;
		for(int i=0;i<parts.length; i++) {
			String[] vals = parts[i].split(":");
			v = v + Long.parseLong(vals[0]) + Long.parseLong(vals[1]);
		 }
		if(v != chkSum) {
			throw new WTException("Check Sum does not match");
		}
	 }
  
	/**
	 * Resolves the source file of previous content on a replica. For "local", values[2] to
	 * values[4] hold a folder class name, a folder id and a file name, and the file is looked up
	 * in the cached folder path. For "remote", values[2] is an encoded source URL and values[3] an
	 * item id. The content is pulled and then either stored in the replica vault, with values[4],
	 * values[5] and values[7] supplying the folder id, cid and ci, or copied into a temporary file
	 * when values[6] is false.
	 */
	private static File getInputFileOnReplica(String[] values, boolean isMaster, String masterURL) throws WTException {
		File readUrlFile = null;
		
		try {
		
		  String type = values[1];
		   if (type.equals("local")) {
			   String className = values[2];
			   Long fId = Long.parseLong(values[3]);
			   String fName = values[4];
			   String folderPath = StandardReplicaService.getFolderPathFromCache(masterURL, fId);
			   readUrlFile = new BackupedFile(folderPath, fName).getFirstFile();
		   } else if (type.equals("remote")) {
			String source = values[2];
			String itemId = values[3];
			boolean isMaxFileRead = true;
			
			if(values.length > 6) {
				isMaxFileRead = Boolean.parseBoolean(values[6]);
			}
			EncodingConverter encConv = new EncodingConverter();

			String srcUrl = encConv.decode(source);
			
			 
			InputStream	inputStream = null;
			try {
			
				// The base URL is everything before the transport marker, and the query starts at
				// '?'; the marker, the query, "sign" and "&site" must all be present.
				int index = srcUrl.indexOf("/wt.wrmf.transport.httptransport.");
				if(index == -1) {
					throw new WTException("Incorrect source item url - transport tag missing - " + srcUrl);
				}
				String url = srcUrl.substring(0, index);
				int queryIndex = srcUrl.indexOf("?");
				if(queryIndex == -1) {
					throw new WTException("Incorrect source item url - parameters missing - " + srcUrl);
				}
				String query = srcUrl.substring(queryIndex);
				int signIndex = query.indexOf("sign");
				if(signIndex == -1) {
					throw new WTException("Incorrect source item url - Signature missing - " + srcUrl);
				}
				int siteIndex = query.indexOf("&site");
				if(siteIndex == -1) {
					throw new WTException("Incorrect source item url - site tag missing - " + srcUrl);
				}
				// The signature value between "sign=" and "&site" is re-encoded and spliced back
				// in. Example: "?a=1&sign=S&site=Y" becomes "?a=1" + "&sign=" + the encoded S +
				// "&site=Y"; the character before "sign" is dropped and replaced by '&'.
				String sign = encConv.encode(query.substring(signIndex + "sign".length() + 1, siteIndex));
				
				query = query.substring(0, signIndex-1) + "&"+"sign" + "="+ sign + query.substring(siteIndex);
				// A query that contains "itemId" is pulled as a direct item.
				boolean isDirect = false;
				if(query.indexOf("itemId") != -1) {
					isDirect = true;
				}
				
			   inputStream = StandardReplicaService.pullStream(url, query, itemId, isDirect);
			
			   }  catch (WTException e) {
				   inputStream = null;
				   throw e;
			 }
			
			// With the max-file flag set, the stream is stored on the replica, the master is told
			// that the save completed, and the file is read from the folder the store returned.
			if(isMaxFileRead) {
				Long folderId = Long.parseLong(values[4]);
				Long cid = Long.parseLong(values[5]);
				Long ci = Long.parseLong(values[7]);
			
            Object[] results = StandardReplicaService.storeStreamOnReplicaInternal2(cid, folderId, masterURL, Boolean.FALSE, inputStream);

            FolderDesc fd = (FolderDesc)(results[0]);    
			Vector folderCache = new Vector();
			// results[2] carries an updated folder cache only when the result has more than two
			// elements.
			if(results.length > 2){
				folderCache = (Vector)(results[2]);
			}
		   
	       StandardReplicaService.notifyMasterAdHocSaveComplete(cid.toString(),fd, ci, folderCache, masterURL);
			
			String modifiedFolderPath = StandardReplicaService.getFolderPathFromCache(masterURL ,fd.getId());
			
			readUrlFile = new BackupedFile(modifiedFolderPath, cid.toString()).getFirstFile();
			
			} else {
				// The temporary name is the thread name plus the current time in milliseconds,
				// under wt.temp; storePreviousChapteredFiles deletes this file when it is done.
				String path = WTProperties.getLocalProperties().getProperty("wt.temp");
				File f = new File(path,Thread.currentThread().getName()+"_"+System.currentTimeMillis());
				try {
					FileOutputStream fos = new FileOutputStream(f);
					try {
						byte[] buffer = new byte[DBProperties.LOB_CHUNK_SIZE];
						int len = 0;
						while((len = inputStream.read(buffer)) >= 0) {
							fos.write(buffer,0,len);
						}
					} finally {
						fos.close();
					}
				} finally {
					inputStream.close();
				}
				readUrlFile = f;
			}
		}
		} catch(IOException ie) {
			throw new WTException(ie);
		}
		
		return readUrlFile;
	}
	
	/**
	 * Gets the file holding the requested item on the master; streamed content is written into a temporary file.
	 * @param values
	 * @return
	 * @throws WTException
	 */
	private static File getInputFileOnMaster(String[] values) throws WTException {
		File readUrlFile = null;
		try {
		   String type = values[1];
		   if (type.equals("local")) {
			if(values[2].equals(StreamData.class.getName())) {
				   ObjectIdentifier oi = new ObjectIdentifier(Class.forName(values[2]), Long.parseLong(values[3]));
				   // Access enforcement is off only for the restore and the copy, and is restored
				   // in finally.
				   boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				   try {
					  StreamData sd = (StreamData)PersistenceServerHelper.manager.restore(oi);
					  InputStream in = sd.retrieveStream();
					  try {
						String path = WTProperties.getLocalProperties().getProperty("wt.temp");
						File f = new File(path,oi.toString());
						FileOutputStream fos = new FileOutputStream(f);
						try {
							byte[] buffer = new byte[DBProperties.LOB_CHUNK_SIZE];
							int len = 0;
							while((len = in.read(buffer)) >= 0) {
								fos.write(buffer,0,len);
							}
						} finally {
							fos.close();
						}
						readUrlFile = f;
						} finally {
							if(in != null) {in.close();}
						}
				   } finally {
				      SessionServerHelper.manager.setAccessEnforced(isEnforced);
				   }
				} else {
				   String className = values[2];
				   Long fId = Long.parseLong(values[3]);
				   String fName = values[4];
				   Class clazz = Class.forName(className); 
				   boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				   FileFolder ff = null;
				   try{
				   ff = StandardFvService.getFileFolderFromCache(new ObjectIdentifier(clazz, fId));
				   if(ff == null) { throw new WTException(RESOURCE, "10", null);}
				   FvMount mount = StandardFvService.getLocalMount(ff);
				   if(mount == null) { throw new WTException(RESOURCE, "11", null); }
				   readUrlFile = new BackupedFile(mount.getPath(), fName).getFirstFile();
				   } finally {
				      SessionServerHelper.manager.setAccessEnforced(isEnforced);
				   }
				}
		   } else if (type.equals("remote")) {
				long sid = Long.parseLong(values[2]);
				SessionContext sc = null;
				InputStream inputStream = null;
			    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {
			      ApplicationData ad = ContentServerHelper.getApplicationData(sid);
			      sc = SessionContext.newContext();
			      SessionHelper.manager.setAdministrator();
                   Streamed streamed0 = null;
                         try
                         {
                             // A StreamData object already held by the ApplicationData is used as
                             // is; otherwise it is refreshed by id. If that object no longer
                             // exists, the ApplicationData is refreshed first to pick up its
                             // current StreamData.
                             if (ad.getStreamData().isObjectInflated())
                             {
                                 streamed0 = (Streamed)ad.getStreamData().getObject();
                             }
                             else
                             {
                                 streamed0 = (Streamed)PersistenceHelper.manager.refresh(ad.getStreamData().getObjectId());
                             }
                         }
                         catch (ObjectNoLongerExistsException e)
                         {
                             //read applicationData again, StreamData has changed
                             ad = (ApplicationData)PersistenceHelper.manager.refresh(ad);
                             streamed0 = (Streamed)PersistenceHelper.manager.refresh(ad.getStreamData().getObjectId());
                         }

                         if(streamed0 == null)
                         {
                             throw new WTException("Failed to get content for streamid " + sid);
                         }
                  inputStream = streamed0.retrieveStream();
				  // The cache branch applies only when MasterProperties.ADHOC_CACHING_FLAG is
				  // above zero and the file size is at least FvProperties.FILE_SIZE_THRESHOLD; in
				  // every other case the content is copied into a temporary file.
				  if(MasterProperties.ADHOC_CACHING_FLAG > 0 && ad.getFileSize() >= FvProperties.FILE_SIZE_THRESHOLD) {
				  // read the stream to its end, then use the copy in the cache folder
				  byte[] buffer = new byte[DBProperties.LOB_CHUNK_SIZE];
				  while(inputStream.read(buffer) >= 0);
				  
				  // result[2] gives the logical file number, result[3] the folder class name and
				  // result[4] the folder id of the copy at the local site; a null result fails.
				  Object[] result = RedirectDownload.getItemsAtPreferredSite(InterSvrComHelper.service.getLocalSite(),sid, true, false, false);
				  if(null == result ) {
					  throw new WTException("Failed to get content for streamid "+sid);
				  }
				  
				  String logicalName = StoredItem.buildFileName(((BigDecimal)result[2]).longValue());
                  long ffId = ((BigDecimal)result[4]).longValue();
				  FileFolder ff = StandardFvService.getFileFolderFromCache(new ObjectIdentifier(Class.forName((String)result[3]), ffId));
				  if(ff == null) { throw new WTException(RESOURCE, "10", null);}
				  FvMount mount = StandardFvService.getLocalMount(ff);
				  if(mount == null) { throw new WTException(RESOURCE, "11", null); }
				  readUrlFile = new BackupedFile(mount.getPath(), logicalName).getFirstFile();
			      } else {
					 String p = WTProperties.getLocalProperties().getProperty("wt.temp");
					 // The temporary name is the thread name plus milliseconds under wt.temp, as
					 // on the replica side.
					 File f = new File(p,Thread.currentThread().getName()+"_"+System.currentTimeMillis());
					 FileOutputStream fos = new FileOutputStream(f);
					 try {
						 byte[] buffer = new byte[DBProperties.LOB_CHUNK_SIZE];
						 int len = 0;
						 while((len = inputStream.read(buffer)) >= 0) {
							fos.write(buffer,0,len);
						}
					 } finally {
						 fos.close();
					 }
					readUrlFile = f;
					 }
				} finally {
					 // On every exit the session context and the access setting are restored and
					 // the stream is closed.
					 SessionContext.setContext(sc);
			    	 SessionServerHelper.manager.setAccessEnforced(isEnforced);
					 if (inputStream != null) { inputStream.close(); }
				}
			}  
		} catch (IOException  e) {
					 throw new WTException(e);
		} catch (ClassNotFoundException cnf) {
					throw new WTException(cnf);
		} catch (WTException wte) {
			// A WTException is printed and rethrown, while IO and class lookup failures are
			// wrapped.
			wte.printStackTrace();
			throw wte;
		}
	    return readUrlFile;
	}

	/**
	 * sid and sign are decoded with EncodingConverter and checked with
	 * StringAuthenticationHelper.verify. A failed check throws with key
	 * PREV_CONTENT_DATA_AUTH_FAILED, so no chapter is copied from unverified previous content.
	 */
	private static void verifyPrevContentSign(String sid, String sign) throws WTException {
		EncodingConverter converter = new EncodingConverter();
		boolean result = StringAuthenticationHelper.verify(converter.decode(sid), converter.decode(sign));
		if(!result) {
			throw new WTException(RESOURCE, "PREV_CONTENT_DATA_AUTH_FAILED", null);
		}
	}
	
	private static boolean addResponseHeadersForAJAX(HTTPRequest httpRequest,HTTPResponse httpResponse)
	{
		PP( "addResponseHeadersForAJAX : Adding response headers for AJAX");
		String masterURL = "";
		Map paramMap = httpRequest.getParameterMap();
		if(null != paramMap)
		{
			Object obj = paramMap.get("site");
		  	 if(null != obj)
		  	 {
		  		  String[] siteURLarr =  (String[])obj;
		  		  String siteURL = siteURLarr[0];
		  		  // indexOf("//") + 2 skips the scheme separator, and the next '/' ends the
		  		  // origin.
		  		  int index = siteURL.indexOf('/', siteURL.indexOf("//") + 2);
		  		  masterURL = siteURL.substring(0, index);
		  		 }
		  	 }
		PP( "addResponseHeadersForAJAX : masterURL = " + masterURL); 

		boolean isRequestOPTIONS = false; 
		String method = httpRequest.getProperty("cgi.request_method");
		if("OPTIONS".equalsIgnoreCase(method)) {
			isRequestOPTIONS = true;
		}
		PP( "addResponseHeadersForAJAX : isRequestOPTIONS = " + isRequestOPTIONS); 
		
		httpResponse.setHeader("Access-Control-Allow-Origin", masterURL);
		httpResponse.setHeader("Access-Control-Allow-Credentials", "true");
		// Allowed methods and headers are sent only on the preflight, while origin and credentials
		// go on every response.
		if(isRequestOPTIONS) {
	      httpResponse.setHeader("Access-Control-Allow-Methods","GET, POST, OPTIONS");
	      httpResponse.setHeader("Access-Control-Allow-Headers","Content-Type, X-Requested-With");
		}
	      // X-Frame-Options names the same origin on every response, whether it is a preflight or
	      // not.
	      httpResponse.setHeader("X-Frame-Options", "ALLOW-FROM "+masterURL);
	          
		if (isRequestOPTIONS) {return true;}
		
		return false;
	}
	
	
}
