package wt.clients.util.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.clients.util.FileLocator;
import wt.clients.util.MultiPartPostIfc;
import wt.clients.util.RMIMultiPartPost;
import wt.content.ChecksumHelper;
import wt.security.FileAccess;
import wt.security.PropAccess;
import wt.security.WTSecurityException;
import wt.util.WTProperties;

/**
 * Used to upload files to a server or download files from a server.
 * 
 * Files to be uploaded or downloaded are added one after the other using a
 * 0-based index according to their entry order, and all of the properties for
 * those files (such as destination and source locations) are set using their
 * index. Files may be added to an instantiated object at any time,
 * <b>except</b> while a given operation (upload or download) is currently in
 * progress. The operation itself can only be started using
 * <i>public Thread performUpload( boolean startNewThread )</i>
 * or <i>public Thread performDownload( boolean startNewThread )</i>.
 * Once started, the operation will continue until it is completed, fails or is
 * cancelled.
 */
public final class HTTPUploadDownload {
    // Property names reported to the listeners through propertyChange
    public static final String UPLOAD_URL = "uploadURL";
    public static final String DEFAULT_FILENAME = "defaultFileName";
    public static final String HOST_URL = "hostURL";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String OPERATION_TYPE = "operationType";
    public static final String GLOBAL_OVERWRITE_WARNING = "globalOverwriteWarning";
    public static final String OVERWRITE_WARNING = "overwriteWarning";
    public static final String GLOBAL_FILE_CHANGE_PROMPT = "globalFileChangePrompt";
    public static final int FAILURE_NONE = 0;
    public static final int FAILURE_FILE_NOT_FOUND = 3;
    public static final int FAILURE_IO_ERROR = 1;
    public static final int FAILURE_HTTP_ERROR = 2;
    public static final int HTTP_RESPONSE_CODE_NONE = 0;
    // Operation types allowed
    public static final int OPERATION_TYPE_UNKNOWN = 0;
    public static final int OPERATION_TYPE_UPLOAD = 1;
    public static final int OPERATION_TYPE_DOWNLOAD = 2;
    // Operation Statuses, all states start with OPERATION
    public static final int OPERATION_INACTIVE = 0;
    public static final int OPERATION_REQUEST = 11;
    public static final int OPERATION_START = 13;
    public static final int OPERATION_COMPLETE = 200;
    public static final int OPERATION_CANCEL = 19;
    public static final int OPERATION_FAILURE = 21;
    public static final int OPERATION_UNKNOWN_FAILURE = 22;
    public static final int OPERATION_CANCEL_REQUEST = 23;
    // Operation types allowed on individual files
    public static final int FILE_OPERATION_TYPE_UNKNOWN = 0;
    public static final int FILE_OPERATION_TYPE_TRANSFER = 1;
    public static final int FILE_OPERATION_TYPE_OPEN = 2;
    // File Operation Statuses, all states start with FILE_OPERATION
    public static final int FILE_OPERATION_INACTIVE = 0;
    public static final int FILE_OPERATION_START = 1;
    public static final int FILE_OPERATION_CANCEL_REQUEST = 2;
    public static final int FILE_OPERATION_CANCEL = 3;
    public static final int FILE_OPERATION_FAILURE = 5;
    public static final int FILE_OPERATION_COMPLETE = 4;
    public static final int FILE_OPERATION_UNKNOWN_FAILURE = 99;

    private static boolean VALID_EMPTY_FILE = false;
    private String uploadImpl; // implementation to use for uploading to server,

    // values are "http", "echo" or anything else for RMI
    private boolean uploadToCacheOnly; // used with RMI only, passed on to RMIMultiPartPost

    // listener set through setListener
    private MultiPartPostListener uploadListener;

    private static boolean DEBUG = false;

    /**
     * Sets a listener for an upload
     * @param listener
     */
    public void setListener(MultiPartPostListener listener) {
        trace("setListener( wt.clients.util.http.MultiPartPostListener listener ) - " + listener.toString());
        uploadListener = listener;
    }

    /**
     * Constructor for the HTTPUploadDownload object
     */
    public HTTPUploadDownload() {
        trace("HTTPUploadDownload() ");
    }

    /** 
      * Used to initialize and clear this object, can only be called when this object is not active.
      * @return boolean - true if successful, false if operation in progress
      */
    public synchronized boolean clear() {
        trace("boolean clear() ");
        // do not clear if download operation is active
        if (isOperationActive()) {
            return false;
        }

        // reset vars
        try {
            setUploadURL(null);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return false;
        }

        clearPostParameters();
        clearFileEntries();

        setOperationFailureCode(HTTPUploadDownload.FAILURE_NONE);
        setHTTPResponseCode(HTTPUploadDownload.HTTP_RESPONSE_CODE_NONE);

        setOperationStatus(HTTPUploadDownload.OPERATION_INACTIVE);

        return true;
    }

    /**
      * Returns the current state of the download/upload operation.
      * True means an operation (upload or download) is in progress.
      * @return boolean - whether an operation is in progress.
      */
    public boolean isOperationActive() {
        trace("isOperationActive() ");
        int status = getOperationStatus();
        // OPERATION_REQUEST counts as inactive. The setters still accept changes after
        // performUpload or performDownload has queued an operation, until the worker sets
        // OPERATION_START. Only OPERATION_START and OPERATION_CANCEL_REQUEST, or an unlisted
        // value, count as active.
        if (status == OPERATION_INACTIVE || status == OPERATION_REQUEST) {
            return false;
        } else if (status == OPERATION_COMPLETE) {
            return false;
        } else if (status == OPERATION_CANCEL) {
            return false;
        } else if (status == OPERATION_UNKNOWN_FAILURE) {
            return false;
        } else if (status == OPERATION_FAILURE) {
            return false;
        } else {
            return true;
        }
    }

    /**
      * Returns current operation type (upload or download).
      * @return int - the operation type
      */
    public int getOperationType() {
        trace("getOperationType() ");
        return operationType;
    }

    private void setOperationType(int newValue) {
        trace("setOperationType( int newValue ) - " + newValue);
        if (operationType != newValue) {
            operationType = newValue;
            propertyChange(OPERATION_TYPE, -1, new Integer(newValue));
        }
    }

    /** Whether a warning will be generated when a downloaded file would
      * overwrite an existing file.
      *  Note that this warning can also be turned off for an individual file entry.
      * @return boolean - current value of the warning
      */
    public boolean getGlobalOverwriteWarning() {
        trace("getGlobalOverwriteWarning()  ");
        return globalOverwriteWarning;
    }

    /**
      * Set to true to turn on warnings regarding an overwrite of an existing file.
      * Note that the
      * default warning flag can be turned off for individual
      * file entries as well.
      * @return boolean - true if call successful, false if not
      */
    public synchronized boolean setGlobalOverwriteWarning(boolean newValue) {
        trace("setGlobalOverwriteWarning( boolean newValue ) - " + newValue);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        if (globalOverwriteWarning != newValue) {
            globalOverwriteWarning = newValue;
            propertyChange(GLOBAL_OVERWRITE_WARNING, -1, new Boolean(newValue));
        }
        return true;
    }

    /** Whether the user is prompted about changed files.
      * @return boolean - current value of the prompt flag
      */
    public boolean getGlobalFileChangePrompt() {
        trace("getGlobalFileChangePrompt() ");
        return globalFileChangePrompt;
    }

    /**
      * Sets whether the user is prompted about changed files.
      * @return boolean - true if call successful, false if not
      */
    public synchronized boolean setGlobalFileChangePrompt(boolean newValue) {
        trace("setGlobalFileChangePrompt( boolean newValue ) - " + newValue);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        if (globalFileChangePrompt != newValue) {
            globalFileChangePrompt = newValue;
            propertyChange(GLOBAL_FILE_CHANGE_PROMPT, -1, new Boolean(newValue));
        }
        return true;
    }

    /**
     * Returns the response code from the execution of the last upload operation to the remote host.
     * 
     */
    public int getHTTPResponseCode() {
        trace("getHTTPResponseCode() ");
        return httpResponseCode;
    }

    private void setHTTPResponseCode(int code) {
        trace("setHTTPResponseCode( int code ) - " + code);
        if (httpResponseCode != code) {
            httpResponseCode = code;
        }
    }

    /**
     * uploadToCacheOnly - used with RMI only, allows files to be uploaded to the
     * cache only.
     *  
     */
    public boolean getUploadToCacheOnly() {
        trace("getUploadToCacheOnly() ");
        return uploadToCacheOnly;
    }

    /**
     * uploadToCacheOnly - used with RMI only, allows files to be uploaded to the
     * cache only.
     *  
     */
    public void setUploadToCacheOnly(boolean newValue) {
        trace("setUploadToCacheOnly( boolean newValue ) - " + newValue);
        uploadToCacheOnly = newValue;
    }
    /***************************************************************************
     * Properties...read only *
     **************************************************************************/

    /**
     * Returns the current maximum number of download/upload files on this object.
     */
    public int getMaxHTTPUploadDownloadCount() {
        trace("getMaxHTTPUploadDownloadCount() ");
        synchronized (fileEntries) {
            return fileEntries.size();
        }
    }
    /**************************************************************************
     * Properties, read/write *
     *************************************************************************/

    /**
     * Returns the URL string of the default upload destination. Returns URL in
     * String form. Will be an empty string if not set.
     *  
     */
    public synchronized String getUploadURL() {
        trace("getUploadURL() ");
        return uploadURL == null ? "" : uploadURL.toString();
    }

    /**
     * Sets the URL string of the default server that this object will send
     * upload information to. Can only be called when this object is
     * not active.
     * 
     * @return boolean - true if successful, false if operation in progress
     */
    public synchronized boolean setUploadURL(String newValue)
            throws MalformedURLException {
        trace("setUploadURL( String newValue ) - " + newValue);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        uploadURL = stringToURL(UPLOAD_URL, uploadURL, newValue);
        return true;
    }

    /**
     * Returns the host URL of the file at the 'i'-th position, or an empty
     * string if not set.
     * 
     * @returns String
     */
    public String getHostURL(int i) {
        trace("getHostURL( int i ) - " + i);
        synchronized (fileEntries) {
            return getFileEntryAt(i).hostURL == null ? "" : getFileEntryAt(i).hostURL.toString();
        }
    }

    /**
     * Sets the host URL of the file at the 'i'-th position.
     */
    public boolean setHostURL(String newValue, int i)
            throws MalformedURLException {
        trace("setHostURL( String newValue, int i  ) " + "\n\t newValue = " + newValue + "\n\t i = " + i);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            URL oldValue = getFileEntryAt(i).hostURL;
            URL newURL = stringToURL(HOST_URL, oldValue, newValue);
            getFileEntryAt(i).hostURL = newURL;
        }
        return true;
    }

    /**
     * Returns the URL of the file at the 'i'-th position, or an empty string
     * if not set.
     */
    public String getURL(int i) {
        trace("getURL( int i ) - " + i);
        synchronized (fileEntries) {
            return getFileEntryAt(i).url == null ? "" : getFileEntryAt(i).url.toString();
        }
    }

    /**
     * sets url value
     */
    public boolean setURL(String newValue, int i) throws MalformedURLException {
        trace("setURL( String newValue, int i  ) " + "\n\t newValue = " + newValue + "\n\t i = " + i);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            URL oldValue = getFileEntryAt(i).url;
            URL newURL = stringToURL(URL, oldValue, newValue);
            getFileEntryAt(i).url = newURL;
        }
        return true;
    }

    /** local path of the file */
    public String getPath(int i) {
        trace("getPath( int i ) - " + i);
        synchronized (fileEntries) {
            return getFileEntryAt(i).path;
        }
    }

    public boolean setPath(String newValue, int i) {
        trace("setPath( String newValue, int i  ) " + "\n\t newValue = " + newValue + "\n\t i = " + i);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            // A null new value falls into this comparison and, because a path is never stored as
            // null, always counts as a change that stores "".
            if (!getFileEntryAt(i).path.equals(newValue)) {
                FileEntry fileEntry = getFileEntryAt(i);
                if (newValue == null) {
                    fileEntry.path = "";
                } else {
                    // Paths and names are stored trimmed, so surrounding blanks never reach the
                    // file system or the post.
                    fileEntry.path = newValue.trim();
                }
                // Any change of path turns the overwrite warning back on, so a new target file is
                // checked again.
                setOverwriteWarning(true, i);
                propertyChange(PATH, i, fileEntry.path);
            }
        }
        return true;
    }

    /** Name of file, optional */
    public String getName(int i) {
        trace("getName( int i ) - " + i);
        synchronized (fileEntries) {
            return getFileEntryAt(i).name;
        }
    }

    /**
     * sets name value<br>
     *  <b> this is the file name part that should be set</b>, do <i>not </i>
     * set the fully qualified pathname like for the setPath() method.
     */
    public boolean setName(String newValue, int i) {
        trace("setName( String newValue, int i  ) " + "\n\t newValue = " + newValue + "\n\t i = " + i);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            // Like paths, names are compared untrimmed, so " a" against a stored "a" fires a
            // change that stores the same value.
            if (!getFileEntryAt(i).name.equals(newValue)) {
                FileEntry fileEntry = getFileEntryAt(i);
                if (newValue == null) {
                    fileEntry.name = "";
                } else {
                    fileEntry.name = newValue.trim();
                }
                propertyChange(NAME, i, fileEntry.name);
            }
        }
        return true;
    }

    /**
     * This getter and a few others like it skip the fileEntries lock and the active-operation
     * check.
     */
    public boolean isCancelled(int fileIndex) {
        trace("isCancelled( int fileIndex ) - " + fileIndex);
        return getFileEntryAt(fileIndex).cancelled;
    }

    public boolean setCancelled(boolean newValue, int fileIndex) {
        trace("setCancelled( boolean newValue, int fileIndex ) "
                + "\n\t newValue = " + newValue + "\n\t fileIndex = " + fileIndex);
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.setCancelled, newValue: " + newValue);
        }
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            FileEntry fileEntry = getFileEntryAt(fileIndex);
            if (fileEntry.cancelled != newValue) {
                fileEntry.cancelled = newValue;
            }
        }
        return true;
    }

    /**
     * operation type for this file
     */
    public int getFileOperationType(int fileIndex) {
        trace("getFileOperationType( int fileIndex ) - " + fileIndex);
        return getFileEntryAt(fileIndex).fileOperationType;
    }

    public boolean setFileOperationType(int newValue, int fileIndex) {
        trace("setFileOperationType( int fileOperationType, int fileIndex ) " + "\n\t fileOperationType = " + newValue + "\n\t fileIndex = " + fileIndex);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            FileEntry fileEntry = getFileEntryAt(fileIndex);
            if (fileEntry.fileOperationType != newValue) {
                fileEntry.fileOperationType = newValue;
            }
        }
        return true;
    }

    /**
     * if overwrite warning will be generated for this download file.  
     */
    public boolean getOverwriteWarning(int fileIndex) {
        trace("getOverwriteWarning( int fileIndex ) - " + fileIndex);
        synchronized (fileEntries) {
            return getFileEntryAt(fileIndex).overwriteWarning;
        }
    }

    public boolean setOverwriteWarning(boolean newValue, int fileIndex) {
        trace("setOverwriteWarning( boolean newValue, int fileIndex ) " + "\n\t newValue = " + newValue + "\n\t fileIndex = " + fileIndex);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            if (getFileEntryAt(fileIndex).overwriteWarning != newValue) {
                getFileEntryAt(fileIndex).overwriteWarning = newValue;
                propertyChange(OVERWRITE_WARNING, fileIndex, new Boolean(
                        newValue));
            }
        }
        return true;
    }

    public long getChecksum(int fileIndex) {
        trace("getChecksum( int fileIndex ) = " + fileIndex);
        return getFileEntryAt(fileIndex).checksum;
    }

    /**
     * set the checksum value for this file
     */
    public void setChecksum(long checksum, int fileIndex) {
        trace("setChecksum( long checksum, int fileIndex ) " + "\n\t checksum = " + checksum + "\n\t fileIndex = " + fileIndex);
        getFileEntryAt(fileIndex).checksum = checksum;
    }

    //// Other Properties
    /** Suppress locator window if path already exists, but isn't valid, usually for upload*/
    public boolean getSuppressFileLocator() {
        trace("getSuppressFileLocator() ");
        return suppressFileLocator;
    }

    /** Suppress locator window if path already exists, but isn't valid, usually for upload*/
    public void setSuppressFileLocator(boolean newValue) {
        trace("setSuppressFileLocator(boolean value) - " + newValue);
        suppressFileLocator = newValue;
    }

    /** Default file name when executing */
    public String getDefaultFilename() {
        trace("getDefaultFilename() ");
        // When unset, the default is built lazily from FileLocator's default directory and file
        // name and then kept. A value set to "" through the setter is kept as "".
        if (defaultFilename == null) {
            defaultFilename = FileLocator.getDefaultDirectory()
                    + FileLocator.getDefaultFileName();
        }
        return defaultFilename;
    }

    /** Default file name when executing */
    public boolean setDefaultFilename(String newValue) {
        trace("setDefaultFilename( String newValue ) - " + newValue);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            // A null current value always counts as a change. A null new value is stored as "".
            // For example, setting null twice fires the change only the first time.
            if (defaultFilename == null || !defaultFilename.equals(newValue)) {
                if (newValue == null) {
                    defaultFilename = "";
                } else {
                    defaultFilename = newValue.trim();
                }
                propertyChange(DEFAULT_FILENAME, 0, defaultFilename);
            }
        }
        return true;
    }

    /**
     * Adds the specified post parameter to the global post parameters for an
     * upload operation
     */
    public boolean addPostParameter(String key, String value) {
        trace("addPostParameter( String key, String value ) \n\t key = " + key + "\n\t value = " + value);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (postParameters) {
            postParameters.put(key, value);
        }
        return true;
    }

    /**
     * Removes the specified global post parameter from the current set of global
     * post parameters.
     */
    public boolean removePostParameter(String key) {
        trace("removePostParameter( String key ) - " + key);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (postParameters) {
            postParameters.remove(key);
        }
        return true;
    }

    /**
     * Adds the specified post parameter pair to the file identified by the
     * index
     */
    public boolean addPostParameter(String key, String value, int index) {
        trace("addPostParameter( String key, String value, int index ) " + "\n\t key = " + key + "\n\t value = " + value + "\n\t index = " + index);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            getFileEntryAt(index).addPostParameter(key, value);
        }
        return true;
    }

    /**
     * Removes the specified post parameter for the file identified by the index
     */
    public boolean removePostParameter(String key, int index) {
        trace("removePostParameter( String key, int index ) " + "\n\t key = " + key + "\n\t index = " + index);
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (fileEntries) {
            getFileEntryAt(index).removePostParameter(key);
        }
        return true;
    }

    /**
     * Clears all global post parameters settings.
     *  
     */
    public boolean clearPostParameters() {
        trace("clearPostParameters() ");
        // do not reset if download operation is active
        if (isOperationActive()) {
            return false;
        }

        synchronized (postParameters) {
            postParameters.clear();
        }
        return true;
    }

    /***************************************************************************
     * Operation Status Methods *
     **************************************************************************/
    public int getOperationStatus() {
        trace("getOperationStatus() ");
        return operationStatus;
    }

    /**
     * Listeners are told only when the value actually changes.
     */
    private boolean setOperationStatus(int newValue) {
        trace("setOperationStatus( int newValue ) - " + newValue);
        if (operationStatus != newValue) {
            operationStatus = newValue;

            operationStatusChange(newValue);
        }
        return true;
    }

    public String getOperationStatusMessage() {
        trace("getOperationStatusMessage() ");
        return "NOT IMPLEMENTED YET";
    }

    public int getOperationFailureCode() {
        trace("getOperationFailureCode()  ");
        return operationFailureCode;
    }

    private void setOperationFailureCode(int code) {
        trace("setOperationFailureCode( int code ) - " + code);
        operationFailureCode = code;
    }

    public int getOperationStatus(int i) {
        trace("getOperationStatus( int i ) - " + i);
        synchronized (fileEntries) {
            return getFileEntryAt(i).fileOperationStatus;
        }
    }

    public String getOperationStatusMessage(int i) {
        trace("getOperationStatusMessage( int i ) - " + i);
        return "NOT IMPLEMENTED";
    }

    public int getFileOperationStatus(int index) {
        trace("getFileOperationStatus( int index ) - " + index);
        synchronized (fileEntries) {
            return getFileEntryAt(index).fileOperationStatus;
        }
    }

    private void setFileOperationStatus(int status, int index) {
        trace("setFileOperationStatus( int status, int index ) " + "\n\t status = " + status + "\n\t index = " + index);
        FileEntry fileEntry = getFileEntryAt(index);
        // Unlike most setters, this one notifies listeners even when the status is unchanged.
        fileEntry.fileOperationStatus = status;

        fileOperationStatusChange(status, fileEntry.path, index);
    }

    /***************************************************************************
     * Operation Methods *
     **************************************************************************/

    /**
     * Validates each added entry for this upload operation, locates as
     * necessary, returns the number of invalid entries.
     *  
     */
    public int validateUploadOperation() {
        trace("validateUploadOperation() ");
        return validateUploadEntries();
    }

    /**
     * Validates each added entry for this download operation, locates as
     * necessary.
     *  
     */
    public int validateDownloadOperation() {
        trace("validateDownloadOperation()  ");
        return validateDownloadEntries();
    }

    /**
     * Performs the upload operation.
     * 
     * @param startNewThread
     *            true if operation is to run in a separate thread, false to
     *            run it in the calling thread
     * @return the started thread, or null if run in the calling thread or if
     *         an operation is already running
     */
    public Thread performUpload(boolean startNewThread) {
        trace("performUpload( boolean separateThread ) - " + startNewThread);
        // The check and the state change happen under the object lock, so two concurrent calls
        // cannot both start an operation. The operation itself runs outside the lock, so
        // cancelOperation can get the lock while it runs.
        synchronized (this) {
            // do not execute if an operation is already running
            if (operationThread != null || isOperationActive()) {
                return null;
            }

            setOperationType(OPERATION_TYPE_UPLOAD);
            setOperationStatus(OPERATION_REQUEST);
            operationThread = new HTTPUploadDownloadThread();

        } // synchronized
        HTTPUploadDownloadThread thread = operationThread;

        if (startNewThread) {
            thread.startUploadDownload();
            return thread;
        } else {
            // In the calling thread, run() is called directly. It finishes the whole operation and
            // fires operationFinished before returning.
            operationThread.run();
            return null;
        }
    }

    /**
     * Performs the download operation.
     * 
     * @param startNewThread
     *            true if operation is to run in a separate thread, false to
     *            run it in the calling thread
     * @returns the started thread, or null if run in the calling thread or if
     *          an operation is already running
     */
    public Thread performDownload(boolean startNewThread) {
        trace("performDownload( boolean separateThread ) - " + startNewThread);
        synchronized (this) {
            // do not execute if an operation is already running
            if ((operationThread != null) || isOperationActive()) {
                return null;
            }

            setOperationType(OPERATION_TYPE_DOWNLOAD);
            setOperationStatus(OPERATION_REQUEST);

            operationThread = new HTTPUploadDownloadThread();
        } // synchronized
        HTTPUploadDownloadThread thread = operationThread;

        if (startNewThread) {
            thread.startUploadDownload();
            return thread;
        } else {
            operationThread.run();
            return null;
        }
    }

    /** Cancels an operation in progress. Returns true if an operation was in
     * progress, false if no operation was in progress. If operation is being
     * executed, then this method will cancel the operation via its
     * running object.
     */
    public synchronized boolean cancelOperation() {
        trace("cancelOperation() ");
        // While an upload post is running, cancellation goes only to that object and the status
        // here is not changed. multiPartPost stays set after an upload finishes, so this branch
        // is taken only while an upload is running.
        if (multiPartPost != null && getOperationType() == OPERATION_TYPE_UPLOAD
                && getOperationStatus() == OPERATION_START) {
            multiPartPost.cancelOperation();
            return true;
        } else if (isOperationActive() || (getOperationStatus() == OPERATION_REQUEST)) {
            setOperationStatus(OPERATION_CANCEL_REQUEST);
            // download is non-null only while a single file transfer is running, so that transfer
            // is stopped too.
            if (download != null) {
                download.cancelOperation();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the specified listener to receive events from this component.
     * 
     * @param listener
     *            HTTPUploadDownloadListener
     */
    public void addHTTPUploadDownloadListener(HTTPUploadDownloadListener listener) {
        trace("addHTTPUploadDownloadListener( HTTPUploadDownloadListener l ) - "
                + listener.toString());
        // The listener is used as both key and value, so adding the same listener twice keeps one
        // copy.
        uploadDownloadListeners.put(listener, listener);
    }

    /**
     * The implementation of the upload process, value is "http" or "echo";
     * anything else results in RMI.
     * 
     * @param newValue
     *            String
     */
    public void setUploadImpl(String newValue) {
        trace("setUploadImpl( String newValue ) - " + newValue);
        if (DEBUG) {
            System.out.println("HTTPUploadDownload.setUploadImpl( \""+newValue+"\" )");
        }
        uploadImpl = newValue;
    }

    /**
     * The implementation of the upload process; read from wt.properties when
     * not set, "rmi" by default.
     * 
     * @return String
     */
    public String getUploadImpl() {
        trace("getUploadImpl()  ");
        if (DEBUG) {
            System.out.println("HTTPUploadDownload.getUploadImpl() -- uploadImpl = \""+uploadImpl+"\"");
        }
        if (uploadImpl == null) {
            if (DEBUG) {
                System.out.println("uploadImpl must be null");
            }
            try {
                if (DEBUG) {
                    System.out.println("try to retrieve uploadImpl from wt.properties");
                }
                // The setting is read once and kept. Any read failure falls back to "rmi".
                uploadImpl = WTProperties.getLocalProperties().getProperty("wt.content.uploadImpl", "rmi");
            }
            catch (Exception ex) {
                if (DEBUG) {
                    System.out.println("failed to retrieve from wt.properties - setting to \"rmi\"");
                }
                uploadImpl = "rmi";
            }
        }
        return uploadImpl;
    }

    /**
     * Removes the specified listener from the set of listeners receiving events
     * from this component.
     * 
     * @param listener
     *            HTTPUploadDownloadListener
     */
    public void removeHTTPUploadDownloadListener(HTTPUploadDownloadListener listener) {
        trace("removeHTTPUploadDownloadListener( HTTPUploadDownloadListener l ) - "
                + listener.toString());
        uploadDownloadListeners.remove(listener);
    }

    /***************************************************************************
     * Private Methods *
     **************************************************************************/

    private HTTPUploadDownloadThread operationThread = null;
    private MultiPartPostIfc multiPartPost = null;
    private Download download = null;
    private int nextDownloadEntry = -1; // entry to mark problems with for downloading

    /**
     * Performs upload operation, must call from thread because this method will
     * not return until operation is complete.
     */
    private void performUploadOperation() {
        trace("performUploadOperation() ");

        // validate entries before uploading, let the user change stuff if they want
        validateUploadEntries();

        // Validation prompts can take a long time, so a cancel that arrived during them ends the
        // upload here with nothing posted.
        if (getOperationStatus() == OPERATION_CANCEL_REQUEST) {
            setOperationStatus(OPERATION_CANCEL);
            return;
        }

        // check the upload implementation choice
        if (getUploadImpl().toLowerCase().equals("http")) {
            multiPartPost = new MultiPartPost(uploadURL);
            ((MultiPartPost) multiPartPost).addUploadListener(new UploadProgressListener());
        } else if (getUploadImpl().toLowerCase().equals("echo")) {
            try {
                // local echo server
                multiPartPost = new MultiPartPost(new URL("http://localhost:5555"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
        } else {
            multiPartPost = new RMIMultiPartPost(uploadURL, uploadToCacheOnly);
            ((RMIMultiPartPost) multiPartPost).setListener(new UploadProgressListener());
        }

        // add global post data, parameters
        Enumeration postKeys = postParameters.keys();
        String nextKey = null;
        while (postKeys.hasMoreElements()) {
            nextKey = (String) postKeys.nextElement();
            String nextValue = (String) postParameters.get(nextKey);
            multiPartPost.setData(nextKey, nextValue);
        }

        // add each item of the upload
        int uploadCount = getMaxHTTPUploadDownloadCount();
        String contentName = null;
        FileEntry nextFileEntry = null;
        for (int count = 0; count < uploadCount; count++) {
            nextFileEntry = getFileEntryAt(count);
            // don't bother adding if user cancelled
            if (!nextFileEntry.cancelled) {
                // add file post parameters
                postKeys = nextFileEntry.getPostKeys();
                while (postKeys.hasMoreElements()) {
                    nextKey = (String) postKeys.nextElement();
                    String value = nextFileEntry.getPostValue(nextKey);
                    multiPartPost.setData(nextKey, value);
                }

                // add file
                if ((nextFileEntry.path != null) && (nextFileEntry.path.length() > 0)) {
                    contentName = nextFileEntry.name;
                    // An empty or missing name gets a generated content name from the entry's
                    // index. For example, entry 2 becomes "file2".
                    if ((contentName == null) || (contentName.length() < 1)) {
                        contentName = "file" + count;
                    }
                    multiPartPost.setPath(contentName, nextFileEntry.path);
                } else if (nextFileEntry.url != null) {
                    // An entry without a local path but with a URL is posted as a text field
                    // holding the URL string, under the entry's name.
                    multiPartPost.setData(nextFileEntry.name, nextFileEntry.url.toString());
                } else {
                    multiPartPost.setData(nextFileEntry.name, "");
                }
            }
        }

        // do the posting to the URL: uploadURL
        try {
            // The "EndContent" field with value "NULL" is added after every entry, as the last
            // piece of data before the post starts.
            multiPartPost.setData("EndContent", "NULL");
            setOperationStatus(OPERATION_START);
            // Just doing one at time for now
            setFileOperationStatus(FILE_OPERATION_START, 0);
            multiPartPost.performOperation(false);

            if (multiPartPost.getOperationStatus() == MultiPartPostIfc.OPERATION_COMPLETE) {
                setOperationFailureCode(FAILURE_NONE);
                // Success always reports 200, even though the finally block below replaces it with
                // the post's own response code.
                setHTTPResponseCode(HttpURLConnection.HTTP_OK);
                setFileOperationStatus(FILE_OPERATION_COMPLETE, 0);
                // If successful, set and notify
                setOperationStatus(OPERATION_COMPLETE);
            } else {
                // operation failed, notify user
                setOperationFailureCode(FAILURE_HTTP_ERROR);
                setHTTPResponseCode(multiPartPost.getResponseCode());
                setFileOperationStatus(FILE_OPERATION_FAILURE, 0);
                setOperationStatus(OPERATION_FAILURE);
            }

        } catch (Exception ex) {
            // An exception leaves the failure code as it was and the per-file status at start.
            ex.printStackTrace();
            setOperationStatus(OPERATION_FAILURE);
        } finally {
            // This runs after success, failure and exception alike, so the final response code
            // always comes from multiPartPost.
            setHTTPResponseCode(multiPartPost.getResponseCode());
        }
    } // performUploadOperation()
    
    /**
     * Gets the cache info retrieved from the RMI upload operation of this object.
     * @return String from RMIMultiPartPost.getPostEntries(), or null if the
     * upload did not use RMI.
     */
    public String getCacheInfo(){
        // A non-RMI post, or no upload yet, gives null.
        if( multiPartPost instanceof RMIMultiPartPost ){
            return ((RMIMultiPartPost)multiPartPost).getPostEntries();
        } else {
            return null;
        }
    }

    /**
     * Performs download operation, must call from thread because this method
     * will not return until operation is complete.
     */
    private void performDownloadOperation() {
        trace("performDownloadOperation() ");
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation Start");
        }

        // validate entries before hand, ask user for paths when necessary
        validateDownloadEntries();

        // A cancel raised while validation prompts were open ends the download here before any
        // transfer.
        if (getOperationStatus() == OPERATION_CANCEL_REQUEST) {
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation - cancel requested.");
            }
            setOperationStatus(OPERATION_CANCEL);
            return;
        }

        int downloadCount = 0;
        int errorCount = 0;
        // only start if the operation was requested
        if ((getOperationStatus() == OPERATION_REQUEST)) {
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation - start.");
            }
            setOperationStatus(OPERATION_START);
            FileEntry nextFileEntry = null;
            // The status is tested before every entry, so a cancel request stops the loop between
            // files.
            for (downloadCount = 0; (getOperationStatus() == OPERATION_START)
                    && (downloadCount < fileEntries.size()); downloadCount++) {
                // get next entry, check it for validity
                nextFileEntry = (FileEntry) fileEntries.elementAt(downloadCount);
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation, start of loop; FileEntry: " + nextFileEntry.toString());
                }
                if (nextFileEntry == null) {
                    continue;
                } else if (nextFileEntry.cancelled) {
                    // if cancelled, then don't bother downloading
                    continue;
                } else if ((nextFileEntry.hostURL != null) && ((nextFileEntry.path == null) || (nextFileEntry.path.length() < 1))) {
                    // no local path: the download must be done by a browser
                    if (DEBUG) {
                        System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation - must be url.");
                    }
                    continue;
                } else {
                    // try to actually perform the download
                    switch (nextFileEntry.fileOperationType) {
                    case FILE_OPERATION_TYPE_TRANSFER:
                        // no problems here
                        break;
                    case FILE_OPERATION_TYPE_OPEN:
                        // can't open if we don't know where to put it
                        if ((nextFileEntry.path != null)
                                && (nextFileEntry.path.length() >= 1)) {
                            break;
                        }
                        // An open entry without a path is skipped instead of downloaded.
                        continue;
                    default:
                        if (DEBUG) {
                            System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation - error, file operation type unknown.");
                        }
                        continue;
                    }

                    // download file -- false means it cannot be completed
                    if (!downloadFileTransfer(nextFileEntry, downloadCount)) {
                        // download unsuccessful, need to tell the user
                        if (DEBUG) {
                            System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation - can't download file.");
                        }
                        String path = nextFileEntry.path;
                        String args[] = new String[2];
                        args[0] = FileLocator.parseFilename(path);
                        args[1] = FileLocator.parseDirectory(path);
                        // A per-file cancel, which includes a file-not-found failure, is reported
                        // with a different message key from other failures. Both count as errors.
                        if (getFileOperationStatus(downloadCount) == FILE_OPERATION_CANCEL) {
                            invalidFile(path, downloadCount, "43", args);
                        } else {
                            invalidFile(path, downloadCount, "32", args);
                        }
                        // Errors counted here turn a finished download into OPERATION_FAILURE
                        // instead of OPERATION_COMPLETE.
                        errorCount++;
                    }
                }// if( fileEntry )
            } // for( int i =...
        } // if ( operationStatus )

        // try to open, do it now, need to check current status
        if ((getOperationStatus() == OPERATION_START)) {
            openContents();
        }

        switch (getOperationStatus()) {
        case OPERATION_START:
            // One failed file makes the whole operation a failure, though the other files stay
            // downloaded.
            if (errorCount == 0) {
                setOperationStatus(OPERATION_COMPLETE);
            } else {
                setOperationStatus(OPERATION_FAILURE);
            }
            break;
        case OPERATION_CANCEL_REQUEST:
            setOperationStatus(OPERATION_CANCEL);
            break;
        // Any other status means something outside this loop changed it, and it is reported as an
        // unknown failure.
        default:
            setOperationStatus(OPERATION_UNKNOWN_FAILURE);
        }
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.performDownloadOperation End - status: "+getOperationStatus());
        }
    } // performDownloadOperation

    /**
     * performs file transfer for the next download file
     */
    private boolean downloadFileTransfer(FileEntry nextFileEntry, int nextEntry) {
        trace("downloadFileTransfer( FileEntry nextFileEntry, int nextEntry ) "
                + "\n\t nextFileEntry = " + nextFileEntry.toString()
                + "\n\t nextEntry = " + nextEntry);
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.downloadFileTransfer Start");
        }

        boolean downloadComplete = false;
        // set up listener
        DownloadProgressListener downloadListener = null;
        try {
            setFileOperationStatus(FILE_OPERATION_START, nextEntry);

            // The progress listener reads this field to tag its events with the entry currently
            // being transferred.
            nextDownloadEntry = nextEntry;
            // Now download file
            boolean calcChecksum = isCalculateChecksums();
            download = new Download(nextFileEntry.hostURL, nextFileEntry.path, calcChecksum);
            download.addDownloadListener(downloadListener = new DownloadProgressListener());
            download.performOperation(false);
            // download status: 3 cancelled, 4 complete, 5 failed
            switch (download.getOperationStatus()) {
            case 4:
                if (DEBUG) {
                    System.out.println("HTTPUD.downloadFileTransfer switch case:  OPERATION_COMPLETE");
                }
                setFileOperationStatus(FILE_OPERATION_COMPLETE, nextEntry);
                downloadComplete = true;

                // get checksum on download
                if (calcChecksum) {
                    long checksum = download.getChecksum();
                    if (DEBUG)
                        System.out.println("Download: downloadedChecksum was: " + checksum);
                    nextFileEntry.checksum = checksum;
                }
                break;
            case 3:
                if (DEBUG) {
                    System.out.println("HTTPUD.downloadFileTransfer switch case:  OPERATION_CANCEL");
                }
                setFileOperationStatus(FILE_OPERATION_CANCEL, nextEntry);
                break;
            case 5:
                if (DEBUG) {
                    System.out.println("HTTPUD.downloadFileTransfer switch case:  OPERATION_FAILURE");
                }
                if (DEBUG) {
                    System.out.println("download.getOperationFailureCode() = " + download.getOperationFailureCode());
                }
                if (download.getOperationFailureCode() == FAILURE_FILE_NOT_FOUND) {
                    setFileOperationStatus(FILE_OPERATION_CANCEL, nextEntry);
                    break;
                } else {
                    setFileOperationStatus(FILE_OPERATION_FAILURE, nextEntry);
                }
                break;
            default:
                if (DEBUG) {
                    System.out.println("HTTPUD.downloadFileTransfer switch case:  default");
                }
                setFileOperationStatus(FILE_OPERATION_UNKNOWN_FAILURE, nextEntry);
            }
            // end of switch
        } finally {
            // The listener is removed and the reference is dropped even if performOperation
            // throws. A cancelOperation that arrives after this point no longer reaches the
            // transfer.
            if (download != null) {
                if (downloadListener != null) {
                    download.removeDownloadListener(downloadListener);
                }
                download = null;
            }

            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.downloadFileTransfer End - file operation status: " + getFileOperationStatus(nextEntry));
            }
        }

        return downloadComplete;
    }

    /**
     * Opens all downloaded files
     */
    private void openContents() {
        trace("openContents()  ");
        int downloadCount = getMaxHTTPUploadDownloadCount();
        FileEntry nextFileEntry = null;
        for (int i = 0; i < downloadCount; i++) {
            nextFileEntry = getFileEntryAt(i);
            // Entries without a local path are passed to listeners as URLs. Entries with a path
            // open an application only if they finished downloading and their type is open.
            if ((nextFileEntry.path == null) || (nextFileEntry.path.length() <= 0)) {
                openURL(nextFileEntry, i);
            } else if ((nextFileEntry.fileOperationStatus == FILE_OPERATION_COMPLETE)
                    && (nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_OPEN)) {
                openApplication(nextFileEntry.path, i);
            }
        }
    }

    /**
     * Opens the indicated download file.
     */
    private void openApplication(String lastFilePath, int entryNumber) {
        trace("openApplication( String path, int fileEntryIndex ) \n\t path = " + lastFilePath + "\n\t fileEntryIndex = " + entryNumber);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.openApplication(lastFilePath, entryNumber);
        }
    }

    /**
     * Opens the indicated URL of the download file
     * 
     * @return boolean
     */
    private boolean openURL(FileEntry nextFileEntry, int nextEntry) {
        trace("openURL( FileEntry nextFileEntry, int nextEntry ) "
                + "\n\t nextFileEntry = " + nextFileEntry
                + "\n\t nextEntry = " + nextEntry);
        //set up URL
        URL url = nextFileEntry.hostURL;
        // URL choice order: host URL first, then the entry URL, then the local path turned into a
        // URL. A path that cannot be turned into a URL leaves nothing to open.
        if (url == null) {
            if (nextFileEntry.url != null) {
                url = nextFileEntry.url;
            } else if ((nextFileEntry.path != null)
                    && (nextFileEntry.path.length() > 0)) {
                try {
                    url = createURL(nextFileEntry.path);
                } catch (MalformedURLException mue) {
                    mue.printStackTrace();
                }
            }
        }
        // Without any usable URL, listeners are not called at all.
        if (url == null) {
            return false;
        }
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.openURL(url, nextEntry);
        }
        return true;
    }

    /**
     * confirms file download, first if file exists and will be overwritten
     * 
     */
    private boolean confirmFileDownload(int index) {
        trace("confirmFileDownload( int index ) - " + index);
        FileEntry nextFileEntry = getFileEntryAt(index);
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.confirmFileDownload; FileEntry: " + nextFileEntry.toString());
        }
        File downloadFile = createFile(nextFileEntry.path);
        // A file that does not yet exist needs no confirmation.
        if (!fileExists(downloadFile)) {
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.confirmFileDownload-0, return true");
            }
            return true;
        }

        // The overwrite check runs only when both the global flag and the per-entry flag are on.
        if (globalOverwriteWarning && nextFileEntry.overwriteWarning) {
            if( !confirmFileOverwrite(nextFileEntry, index) ){
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.confirmFileDownload-1, FileEntry: " + nextFileEntry);
                }
                return false;
            } else {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.confirmFileDownload what goes here");
                }
                return false;
            }
        }

        // Both flags are evaluated here, and fileChange() is still called whenever the global
        // prompt is on.
        if (getGlobalFileChangePrompt() && !nextFileEntry.fileChange()) {
        }
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.confirmFileDownload-2, return true");
        }
        return true;
    } //confirmFileDownload()

    /**
     * confirms upload of the file at the given index
     */
    private boolean confirmFileUpload(int index) {
        trace("confirmFileUpload( int index ) - index ");
        FileEntry nextFileEntry = getFileEntryAt(index);
        if (getGlobalFileChangePrompt() && !nextFileEntry.fileChange()) {
        }
        return true;
    }

    /**
     * PROPERTY CHANGE OCCURED
     */
    private void propertyChange(String key, int index, Object newValue) {
        trace("propertyChange( String propertyName, int propertyIndex, Object newValue ) "
                + "\n\t propertyName = " + key
                + "\n\t propertyIndex = " + index
                + "\n\t newValue = " + newValue);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.propertyChange(key, index, newValue);
        }
    }

    /**
     * OPERATION STATUS CHANGE HAS OCCURED
     */
    private void operationStatusChange(int status) {
        trace("operationStatusChange( int status ) - " + status);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.operationStatusChange(status);
        }
    }

    /**
     * OPERATION COMPLETED, FAILED OR CANCELLED
     */
    private void operationFinished(int status) {
        trace("operationFinished( int status ) - " + status);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.operationFinished(status);
        }
    }

    /**
     * if file will be overwritten, issue some kind of warning
     * 
     *  
     */
    private boolean confirmFileOverwrite(FileEntry fileEntry, int index) {
        trace("confirmFileOverwrite( FileEntry fileEntry, int index ) " + "\n\t fileEntry = " + fileEntry + "\n\t index = " + index);
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.confirmFileOverwrite; FileEntry: " + fileEntry.toString());
        }
        if (!fileEntry.overwriteWarning || !getGlobalOverwriteWarning()) {
            return true;
        } else {
            // determine if file will be overwritten
            try {
                // A path that no longer exists needs no confirmation, so the answer is true.
                if( !FileAccess.getFileAccess().exists(new File(fileEntry.path)) ){
                    return true; // kick out, file not found
                }
            } catch (WTSecurityException wse) {
                wse.printStackTrace();
                return false;
            }
            
            // notify the user
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                // Listeners answer by changing this entry's overwriteWarning flag during the call.
                // The result is read from that flag after all listeners have run.
                nextListener.confirmFileOverwrite(fileEntry.path, index);
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.confirmFileOverwrite, listener called; FileEntry: " + fileEntry.toString());
                }
            }
            // True only if some listener turned the entry's warning off, which is taken as
            // "overwrite allowed".
            return !fileEntry.overwriteWarning;
        }
    }

    /**
     * FILE OPERATION STATUS HAS CHANGED
     */
    private void fileOperationStatusChange(int status, String path, int index) {
        trace("fileOperationStatusChange( int status, String path, int count ) "
                + "\n\t status = " + status
                + "\n\t path = " + path
                + "\n\t count = " + index);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.fileOperationStatusChange(path, index, status);

        }
    }

    /**
     * FILE NEEDS TO BE LOCATED BY THE USER FILE WAS NOT FOUND, PERHAPS NEEDS TO
     * BE EDITED
     */
    private void locateFile(String path, int index) {
        trace("locateFile( String filePath, int fileIndex ) " + "\n\t filePath = " + path + "\n\t fileIndex = " + index);
        if (suppressFileLocator) {
            return;
        } else {
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                nextListener.locateFile(path, index, getOperationType());
            }
        }
    }

    /**
     * FILE BEING TRANSFERRED IS INVALID
     */
    private void invalidFile(String path, int index, String message) {
        trace("invalidFile( String filePath, int fileIndex, String reason ) "
                + "\n\t filePath = " + path
                + "\n\t fileIndex = " + index
                + "\n\t reason = " + message);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.invalidFile(path, index, getOperationType(), message);
        }
    }

    /**
     * FILE BEING TRANSFERRED IS INVALID
     */
    private void invalidFile(String path, int index, String key, Object params[]) {
        trace("invalidFile ( String filePath, int fileIndex, String messageKey, Object[] params ) "
                + "\n\t filePath = " + path
                + "\n\t fileIndex = " + index
                + "\n\t messageKey = " + key
                + "\n\t params = " + params);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.invalidFile(path, index, getOperationType(), key, params);
        }
    }

    /**
     * The file operation type is unknown, the listeners decide it
     */
    private void fileOperationTypeUnknown(URL hostURL, String path, int index) {
        trace("fileOperationTypeUnknown( URL url, String filePath, int fileIndex  ) "
                + "\n\t url = " + hostURL
                + "\n\t filePath = " + path
                + "\n\t fileIndex = " + index);
        Enumeration enum1 = uploadDownloadListeners.elements();
        while (enum1.hasMoreElements()) {
            HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
            nextListener.fileOperationTypeUnknown(hostURL, path, index);
        }
    }

    // Instance Variables
    private Vector fileEntries = new Vector(); // file entries by index
    private int operationStatus = OPERATION_INACTIVE;
    private int operationFailureCode = FAILURE_NONE;
    private int httpResponseCode = HTTP_RESPONSE_CODE_NONE; // response code of
    // the last upload
    private int operationType = OPERATION_TYPE_UNKNOWN;
    private boolean globalOverwriteWarning = true;
    private boolean globalFileChangePrompt = true;
    private String defaultFilename = null;
    private URL uploadURL = null;
    private boolean suppressFileLocator = false;

    // listener for upload/download events
    private Hashtable uploadDownloadListeners = new Hashtable();

    // undefined post parameters
    private Hashtable postParameters = new Hashtable();
    private boolean calculateChecksums = false;

    static {
        trace("static initializer ");
        WTProperties props = null;
        try {
            props = WTProperties.getLocalProperties();
            // Both flags are read once, when the class loads. A failure leaves VALID_EMPTY_FILE
            // false.
            DEBUG = props.getProperty("wt.clients.debug", false);
            VALID_EMPTY_FILE = props.getProperty("wt.content.validEmptyFile", false);
        } catch (Exception ex) {
            ex.printStackTrace();
            DEBUG = false;
        }
    }

    /**
     * Get the MultiPartPost Helper object.
     * @return
     */   
    public MultiPartPostIfc getMultiPartPost() {
        trace("getMultiPartPost() ");
        return multiPartPost;
    }

    /**
     * Whether to calculate checksums during download?
     */
    public boolean isCalculateChecksums() {
        trace("isCalculateChecksums()  ");
        return calculateChecksums;
    }

    public void setCalculateChecksums(boolean newValue) {
        trace("setCalculateChecksums(boolean calculateChecksums) - " + newValue);
        calculateChecksums = newValue;
    }

    public void dumpFileEntries() {
        trace("dumpFileEntries() ");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ====================================================================");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: Global Post Parameters");
        System.out.println("DEBUG: ");
        dumpPostParameters(postParameters);

        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: HTTPUploadDownload File Entries");
        System.out.println("DEBUG: ");
        for (int i = 0; i < getMaxHTTPUploadDownloadCount(); i++) {
            dumpFileEntry(i);
        }
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ====================================================================");
        System.out.println("DEBUG: ");
    }

    /**
     * Dump debug information for a fileEntry to stdout
     * 
     * @param index -->
     *            FileEntryIndex
     */
    public void dumpFileEntry(int index) {
        trace("dumpFileEntry( int index ) - " + index);
        FileEntry fileEntry = getFileEntryAt(index);
        System.out.println("DEBUG: ====================================================================");
        System.out.println("DEBUG: ");

        System.out.println("DEBUG: fileOperationType:   " + fileEntry.fileOperationType);
        System.out.println("DEBUG: fileOperationStatus: " + fileEntry.fileOperationStatus);
        System.out.println("DEBUG: name:                " + fileEntry.name);
        System.out.println("DEBUG: path:                " + fileEntry.path);
        System.out.println("DEBUG: hostURL:             " + fileEntry.hostURL);
        System.out.println("DEBUG: url:                 " + fileEntry.url);
        System.out.println("DEBUG: overwriteWarning:    " + fileEntry.overwriteWarning);
        System.out.println("DEBUG: operationException:  " + fileEntry.operationException);
        System.out.println("DEBUG: cancelled:           " + fileEntry.cancelled);

        System.out.println("DEBUG: ");
        System.out.println("DEBUG: ");
        System.out.println("DEBUG: File Post Parameters");
        dumpPostParameters(fileEntry.postParameters);
    }

    private void dumpPostParameters(Hashtable postParameters) {
        trace("dumpPostParameters( Hashtable postParameters ) - " + postParameters);
        Enumeration postKeys = postParameters.keys();
        String nextKey = null;
        String nextValue = null;
        while (postKeys.hasMoreElements()) {
            nextKey = (String) postKeys.nextElement();
            nextValue = (String) postParameters.get(nextKey);
            System.out.println("DEBUG: Key = '" + nextKey + "'  Value = '"
                    + nextValue + "'");
        }
    }

    /**
     * validates the upload entries, locates files as necessary, returns number
     * of invalid and unlocated entries
     * 
     * @return int
     */
    private int validateUploadEntries() {
        trace("validateUploadEntries( ");
        int uploadCount = getMaxHTTPUploadDownloadCount();
        int invalidCount = 0;
        FileEntry nextFileEntry = null;
        // Validation stops early once a cancel has been requested, and entries not yet visited are
        // not counted.
        for (int i = 0; (i < uploadCount)
                && (getOperationStatus() != OPERATION_CANCEL_REQUEST); i++) {
            nextFileEntry = getFileEntryAt(i);
            if (!validateUploadEntry(nextFileEntry, i)) {
                invalidCount++;
            }
        }
        return invalidCount;
    }

    /**
     * indicate if the fileEntry is valid for upload
     * 
     * @return boolean
     */
    private boolean validateUploadEntry(FileEntry nextFileEntry, int index) {
        trace("validateUploadEntry( FileEntry fileEntry, int i ) "
                + "\n\t fileEntry = " + nextFileEntry
                + "\n\t i = " + index);
        // if cancelled, then return automatically
        if (nextFileEntry.cancelled) {
            return true;
        }
        // if URL, we have a valid entry
        else if (nextFileEntry.url != null) {
            return true;
        }
        // if path isn't set, problem number one!
        else if ((nextFileEntry.path == null)
                || (nextFileEntry.path.length() < 1)) {
            return false;
        }
        // file must be readable, and not empty unless empty files are allowed
        else {
            String oldPath = "";
            boolean cancelLoop = false;
            // This loop runs until a readable path is accepted, the entry is cancelled, or the
            // path stops changing. oldPath holds the path that was last reported, so when
            // locateFile leaves the path as it was, the loop ends instead of prompting again.
            while (!cancelLoop && !oldPath.equalsIgnoreCase(nextFileEntry.path)) {
                if ((nextFileEntry.path == null)
                        || (nextFileEntry.path.length() <= 0)
                        || !canRead(nextFileEntry.path)) {
                    if ((nextFileEntry.path != null)
                            && (nextFileEntry.path.length() >= 1)) {
                        // Recording the current path here is what lets the loop condition notice
                        // an unchanged path on the next pass.
                        oldPath = nextFileEntry.path == null ? "" : nextFileEntry.path;
                        String args[] = { nextFileEntry.path };
                        invalidFile(nextFileEntry.path, index, "38", args);

                        // locateFile only notifies listeners. Any new path or cancellation has to
                        // be written into this entry by a listener through the setters before this
                        // call returns, and is read right after.
                        locateFile(nextFileEntry.path, index);
                        if (nextFileEntry.cancelled) {
                            cancelLoop = true;
                        }
                    } else {
                        // An empty path ends the loop with no prompt.
                        cancelLoop = true;
                    }
                } else {
                    try {
                        // A checksum of 0 is treated as an empty file. It is rejected unless
                        // wt.content.validEmptyFile is true.
                        if (ChecksumHelper.getChecksum(nextFileEntry.path) == 0L && !VALID_EMPTY_FILE) {
                            oldPath = nextFileEntry.path;
                            String args[] = { nextFileEntry.path };
                            invalidFile(nextFileEntry.path, index, "38", args);

                            locateFile(nextFileEntry.path, index);
                            if (nextFileEntry.cancelled) {
                                cancelLoop = true;
                            }
                        } else {
                            cancelLoop = true;
                        }
                    } catch (FileNotFoundException fnfe) {
                        if (DEBUG) {
                            System.out.println(fnfe.getMessage());
                        }
                    }
                }
            } //while
            // The loop flag doubles as the result: true means the entry ended up accepted or
            // cancelled. Cancelled entries and URL entries count as valid above too.
            return cancelLoop;
        }
    }

    /**
     * Validates each added entry for this download operation. Locates files as
     * necessary. Calls "validateFileWrite" for each entry
     * 
     * @return int
     */
    private int validateDownloadEntries() {
        trace("validateDownloadEntries() ");
        int invalidCount = 0;
        int downloadCount = getMaxHTTPUploadDownloadCount();
        FileEntry nextFileEntry = null;

        for (int i = 0; (i < downloadCount)
                && (getOperationStatus() != OPERATION_CANCEL_REQUEST); i++) {
            nextFileEntry = getFileEntryAt(i);
            // An entry with a host URL but no local path is counted as invalid and gets no path
            // prompt. performDownloadOperation skips such entries later.
            if ((nextFileEntry.hostURL != null)
                    && ((nextFileEntry.path == null) || (nextFileEntry.path.length() < 1))) {
                // no local path, only a host URL
                invalidCount++;
                continue;
            } else {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateDownloadEntries - next file: " + nextFileEntry.path);
                }
                if (nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_UNKNOWN) {
                    try {
                        // The os.name system property is read through PropAccess. Only on Windows
                        // is an unknown file operation type passed to listeners to decide.
                        // Elsewhere, or when access is denied, the entry falls back to a plain
                        // transfer.
                        String os = PropAccess.getPropAccess().getSystemProperty("os.name");
                        if (DEBUG) {
                            System.out.println("DEBUG: HTTPUploadDownload.validateDownloadEntries - OS is " + os);
                        }
                        if( os.toLowerCase().startsWith("windows")) {
                            if (DEBUG) {
                                System.out.println("DEBUG: HTTPUploadDownload.validateDownloadEntries - file operation unknown.");
                            }
                            // Listeners are expected to set the type while this call runs. If it
                            // stays unknown, the entry skips the write check below, and the
                            // download loop skips it as unknown.
                            fileOperationTypeUnknown(nextFileEntry.hostURL, nextFileEntry.path, i);
                        } else {
                            nextFileEntry.fileOperationType = FILE_OPERATION_TYPE_TRANSFER;
                        }
                    }
                    catch (WTSecurityException wse) {
                        nextFileEntry.fileOperationType = FILE_OPERATION_TYPE_TRANSFER;
                    }
                }

                if ((nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_TRANSFER)||(nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_OPEN)) {
                    if (DEBUG) {
                        System.out.println("DEBUG: HTTPUploadDownload.validateDownloadEntries - validate file write.");
                        System.out.println("DEBUG: HTTPUploadDownload.validateDownloadEntries - FileEntry: "+nextFileEntry.toString());
                    }
                    // The count goes up when validateFileWrite returns false. True comes once a
                    // writable location is confirmed or the entry is cancelled.
                    if (!validateFileWrite(nextFileEntry, i))
                        invalidCount++;
                }
            }
        }//for()
        return invalidCount;
    }

    /**
     * determines path information for download files that will be stored on the
     * disk, or if ok, does nothing
     * 
     * @param nextFileEntry -->
     *            FileEntry
     * @param nextEntry -->
     *            int
     * @return boolean - true once a writable location is confirmed or the
     *         entry is cancelled
     */
    private boolean validateFileWrite(FileEntry nextFileEntry, int nextEntry) {
        trace("validateFileWrite( FileEntry fileEntry, int i ) "
                + "\n\t fileEntry = " + nextFileEntry
                + "\n\t i = " + nextEntry);
        // if the file is cancelled, then automatically return
        if (nextFileEntry.cancelled) {
            return true;
        }
        // first, if file is of type 2, then locate last used path as first choice
        if (nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_OPEN) {
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - open in app\nDEBUG: HTTPUploadDownload.validateFileWrite - path provided is:" + nextFileEntry.path);
            }
            // For open entries, a non-empty relative path, or any path that fails canWrite, is
            // moved first to the last used directory and then, if still not writable, to the
            // default directory. The file name part is kept.
            if (((nextFileEntry.path != null)
                    && (nextFileEntry.path.length() > 0) && (!isAbsoluteFilePath(nextFileEntry.path)))
                    || (!canWrite(nextFileEntry.path))) {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - path not absolute or not writable, try getLastPath.");
                }
				// use the getLastPath() method to populate the path field
                String name = FileLocator.parseFilename(nextFileEntry.path);
                nextFileEntry.path = FileLocator.parseDirectory(FileLocator.getLastPath())+name;
                if (!canWrite(nextFileEntry.path)) {
                    if (DEBUG) {
                        System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - not writable, try getDefaultDirectory.");
                    }
                    // The name is taken again from the rebuilt path. It is the same file name, now
                    // under the last used directory.
                    name = FileLocator.parseFilename(nextFileEntry.path);
                    nextFileEntry.path = FileLocator.parseDirectory(FileLocator.getDefaultDirectory())+name;
                }
            }
        }

        // If file is of type 1, always ask for a path
        if (nextFileEntry.fileOperationType == FILE_OPERATION_TYPE_TRANSFER) {
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - prompt for path.");
            }
            // Transfer entries always prompt once, with the current path offered as the starting
            // point, even when that path is already valid.
            locateFile(nextFileEntry.path, nextEntry);
            if (DEBUG) {
                System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite, locateFile-1; FileEntry: " + nextFileEntry.toString());
            }
        }

        // if cancelled, return that it was successful
        if (nextFileEntry.cancelled) {
            return true;
        }

        // loop through, if it isn't valid, and the user didn't cancel, then
        // keep checking, otherwise done!
        boolean okLoc = false;
        // This loop repeats until confirmFileDownload accepts the path or the entry is cancelled.
        // Each pass relies on a listener changing the path or the cancelled flag inside
        // locateFile. Otherwise the same check repeats, except that a missing or relative path
        // ends the loop when the locator is suppressed.
        do {
            // if nothing returned or not all info specified, must remind user to enter a path
            if ((nextFileEntry.path == null) || (nextFileEntry.path.length() < 1)) {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - path not set.");
                }
                locateFile("", nextEntry);
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite, locateFile-2; FileEntry: " + nextFileEntry.toString());
                }
                if (suppressFileLocator) {
                    break;
                }
            } else if (!isAbsoluteFilePath(nextFileEntry.path)) {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - not absolute file path.");
                }
                locateFile(nextFileEntry.path, nextEntry);
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite, locateFile-3; FileEntry: " + nextFileEntry.toString());
                }
                if (suppressFileLocator) {
                    break;
                }
            } else {
                if (DEBUG) {
                    System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - check can write.");
                }
                if (canWrite(nextFileEntry.path)) {
                    okLoc = confirmFileDownload(nextEntry);
                } else {
                    if (DEBUG) {
                        System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - canWrite failed.");
                    }
                    String path = nextFileEntry.path;
                    String args[] = new String[2];
                    args[0] = FileLocator.parseFilename(path);
                    args[1] = FileLocator.parseDirectory(path);
                    invalidFile(path, nextEntry, "42", args);
                    // The suppress flag is flipped off around the call so the user is always
                    // prompted after a write failure. It is then flipped back to its previous
                    // value.
                    if (suppressFileLocator) {
                        suppressFileLocator = !suppressFileLocator;
                        if (DEBUG) {
                            System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - locate valid file.");
                        }
                        locateFile(nextFileEntry.path, nextEntry);
                        suppressFileLocator = !suppressFileLocator;
                    } else {
                        if (DEBUG) {
                            System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - locate valid file.");
                        }
                        locateFile(nextFileEntry.path, nextEntry);
                    }
                }
            }
            if (nextFileEntry.cancelled) {
                okLoc = true;
                // On cancel, the path is cut down to its bare file name through setPath. That call
                // fires a PATH change and turns the overwrite warning back on for this entry.
                setPath(FileLocator.parseFilename(nextFileEntry.path), nextEntry);
            }
        } while (!okLoc);
        if (DEBUG) {
            System.out.println("DEBUG: HTTPUploadDownload.validateFileWrite - return.");
        }
        return okLoc;
    }

    /**
     * gets the file entry at specified index, filling it if index is out-of
     * range of current list
     * 
     * @param fileIndex
     *            int
     * @return FileEntry
     */
    private FileEntry getFileEntryAt(int fileIndex) {
        trace("getFileEntryAt( int i ) - " + fileIndex);
        // Reading or writing any index beyond the current end grows the vector with fresh default
        // entries up to that index. For example, with 2 entries, a call for index 4 appends
        // entries 2, 3 and 4. A getter with a large index therefore grows the entry count that
        // getMaxHTTPUploadDownloadCount reports.
        for (int i = fileEntries.size(); i <= fileIndex; i++) {
            fileEntries.addElement(new FileEntry());
        }
        FileEntry nextFileEntry = (FileEntry) fileEntries.elementAt(fileIndex);
        // A null slot, which setElementAt or a raw Vector insert could leave, is replaced in place
        // so callers never get null back.
        if (nextFileEntry == null) {
            nextFileEntry = new FileEntry();
            fileEntries.setElementAt(nextFileEntry, fileIndex);
        }
        return nextFileEntry;
    }
    /**
     * Performs a linear search for a FileEntry with the specified key and value.  The key/value
     * pair is then compared to all FileEntrys in the vector.
     * @param key - String, the name of the key
     * @param value - String, the new value to check for
     * @return int, the index in the FileEntries vector of the first FileEntry found, -1 if not found
     */
    int searchForEntry(String key, String value){
        // The count is taken once, before the loop. getPostValue returns null for a missing key,
        // which here means no match.
        int uploadCount = getMaxHTTPUploadDownloadCount();
        FileEntry nextFileEntry = null;
        String nextValue = null;
        for (int i = 0; i < uploadCount; i++) {
            nextFileEntry = getFileEntryAt(i);
            nextValue = nextFileEntry.getPostValue(key);
            if (nextValue != null){
                if (nextValue.equals(value)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clear file entries data
     *  
     */
    private void clearFileEntries() {
        trace("clearFileEntries() ");
        // The bound is re-read on every pass, and every setter called below goes through
        // getFileEntryAt with an index already in range. So the loop visits exactly the existing
        // entries and adds none.
        for (int count = 0; count < getMaxHTTPUploadDownloadCount(); count++) {
            // reset all fileEntry values
            FileEntry nextFileEntry = getFileEntryAt(count);
            // Only entries that already existed are reset here. Setting postParameters to null
            // means any later per-entry parameter call on such a stale reference depends on how
            // FileEntry handles a null table.
            nextFileEntry.operationException = null;
            nextFileEntry.postParameters = null;
            // Each reset fires the usual per-file listener notifications, so listeners see every
            // entry go back to inactive before the vector is dropped.
            setFileOperationStatus(FILE_OPERATION_INACTIVE, count);
            setFileOperationType(FILE_OPERATION_TYPE_UNKNOWN, count);
            try {
                // Both URLs are set to null, and stringToURL returns null for null input without
                // parsing. The catch therefore only satisfies the checked exception.
                setHostURL(null, count);
                setURL(null, count);
            } catch (MalformedURLException mue) {
                // we know that we are setting to null, so this error should
                // never fire
            }
            setName("", count);
            setPath("", count);
            setCancelled(false, count);
            setOverwriteWarning(true, count);
        }
        // create a new vector
        fileEntries = new Vector();
    }

    /**
     * System independent test to see if we can write to this path: an existing
     * file is checked through FileAccess, otherwise a test file is created and
     * deleted again.
     *  
     */
    private boolean canWrite(String path) {
        trace("canWrite( String path ) - " + path);
        // Relative paths, directories and paths ending in a separator are all reported as not
        // writable before any disk access.
        if (!isAbsoluteFilePath(path)) {
            return false;
        }
        boolean okLoc = false;
        try {
            FileAccess fileAccess = FileAccess.getFileAccess();
            File testFile = createFile(path);
            // An existing path is writable only if it is a regular file that FileAccess allows
            // writing to. An existing non-file leaves the result false.
            if( fileExists(testFile) ) {
                if (DEBUG) {
                    System.out.println("canWrite() - file exists");
                }
                if (FileAccess.getFileAccess().isFile(testFile)) {
                    okLoc = fileAccess.canWrite(testFile);
                }
            } else { // file does not exist attempt to create it...
                if (DEBUG) {
                    System.out.println("canWrite() - file does not exist");
                }
                // For a missing file, writability is proven by creating it, writing a test line
                // and deleting it again. The try-with-resources block closes the streams before
                // the delete in finally runs.
                if( !looksLikeAbsoluteDirectoryPath(path) ) {
                    File file = null;
                    try {
                        file = createFile(path);
                        try (FileOutputStream fout = FileAccess.getFileAccess().getFileOutputStream(file);
                                OutputStreamWriter fwrite = new OutputStreamWriter(fout)) {
                            fwrite.write("This string tests writeability of this file.");
                        } 
                        // The flag is set only when the open and the write both finish without an
                        // IOException. A failed attempt leaves it false, and the delete is still
                        // tried.
                        okLoc = true;
                    } catch(IOException ioe) {
                    } finally {
                        if( file != null ){
                            // A failed delete is not an error here. The test file may stay on
                            // disk, and with DEBUG on only a message is printed.
                            if( FileAccess.getFileAccess().delete(file)){
                                
                            } else if(DEBUG){
                                System.out.println("File should be deleted here...");
                            }
                        }
                    }
                }
            }
        } catch (WTSecurityException wse) {
            wse.printStackTrace();
        }        
        if (DEBUG) {
            System.out.println("canWrite() - returning "+okLoc);
        }        
        return okLoc;
    }

    /**
     * Asks the file access class if this file exists
     */
    private boolean fileExists(File file) {
        trace("fileExists( File file ) - " + file.toString());
        try {
            return FileAccess.getFileAccess().exists(file);
        } catch (WTSecurityException wse) {
            wse.printStackTrace();
            return false;
        }
    }
    /**
     * System independent test to see if we can read this path
     */
    private boolean canRead(String path) {
        trace("canRead( String path ) - " + path);
        if (!isAbsoluteFilePath(path)) {
            return false;
        }

        try {
            return FileAccess.getFileAccess().canRead( createFile(path) );
        } catch (WTSecurityException wse) {
            wse.printStackTrace();
            return false;
        }
    }

    /**
     * System independent way of generating a file
     */
    private File createFile(String path) {
        trace("createFile( String path ) - " + path);
        return new File(path);
    }

    /**
     * True if the path is absolute and does not point to a directory
     */
    private boolean isAbsoluteFilePath(String path) {
        trace("isAbsoluteFilePath( String path ) - " + path);
        // A path counts as a file path only if java.io.File calls it absolute and it is neither
        // written as a directory nor an existing directory on disk. Null input reaches new
        // File(path) unchecked.
        return createFile(path).isAbsolute() && !isAbsoluteDirectoryPath(path);
    }

    /**
     * For use when the program needs to know if this is pointing to a directory
     */
    private boolean isAbsoluteDirectoryPath(String path) {
        trace("isAbsoluteDirectoryPath( String path ) - " + path);
        // The string test runs first, so a path ending in a separator counts as a directory
        // without touching the file system.
        if (looksLikeAbsoluteDirectoryPath(path)){
            return true;
        }
        try{
            return FileAccess.getFileAccess().isDirectory( createFile(path) );
        } catch (WTSecurityException wse){
            wse.printStackTrace();
            return false;
        }
    }

    protected URL stringToURL(String field, URL currentValue, String newValue)
            throws MalformedURLException {
        trace("stringToURL( String fieldName, URL oldURL, String newValue ) "
                + "\n\t fieldName = " + field
                + "\n\t oldURL = " + currentValue
                + "\n\t newValue = " + newValue);
        URL newURL = null;
        // Both null and "" mean "unset" and are stored as null. The getters turn null back into
        // "".
        if( newValue == null || newValue.length() <= 0 ){
            newURL = null;
        } else {
            newURL = createURL(newValue);
        }
        // unchanged values fire no property change
        if( currentValue == newURL ) {
            return currentValue;
        } else if( currentValue != null ){
            // URL.equals may resolve host names to compare them, so this comparison can do network
            // lookups.
            if( currentValue.equals( newURL ) ){
                return currentValue;
            }
        }
        if( newURL == null ) {
            // Listeners always get index -1 for these URL fields, because stringToURL does not
            // know the entry index even when a per-entry URL is being set.
            propertyChange(field, -1, "");
        } else {
            propertyChange(field, -1, newURL.toString());
        }
        return newURL;
    }

    public static URL createURL(String host) throws MalformedURLException {
        trace("createURL( String urlString ) - " + host);
        
        // The string is first tried as a complete URL. A local path with a drive letter fails that
        // parse, and then it is rewritten into a file URL.
        try {
            return new URL(host);
        } catch (MalformedURLException mue) {
            if (looksLikeAbsolutePath(host)) {
                // turn a local path into a file URL
                host = host.replace(':', '|');
                host = host.replace('\\', '/');
                host = "file:///"+host;
                try {
                    return new URL(host);
                } catch (MalformedURLException mue2) {
                }
            }
            return new URL("http://" + host);
        }
    }

    /**
     * Test to see if this looks like an absolute path that is not a
     * directory
     * 
     * @return boolean
     */
    private static boolean looksLikeAbsoluteFilePath(String s) {
        trace("looksLikeAbsoluteFilePath( String s ) - " + s);
        return looksLikeAbsolutePath(s) && !looksLikeAbsoluteDirectoryPath(s);
    }

    /**
     * Test to see if this looks like an absolute path, may or may not be a file
     * or directory
     * 
     * @return boolean
     */
    private static boolean looksLikeAbsolutePath(String s) {
        trace("looksLikeAbsolutePath( String s ) - " + s);
        if (s == null) {
            return false;
        }
        return s.indexOf(':', 0) != -1;
    }

    /**
     * Test to see if this looks like an absolute path, but is actually just a
     * directory
     * 
     * @return boolean
     */
    private static boolean looksLikeAbsoluteDirectoryPath(String s) {
        trace("looksLikeAbsoluteDirectoryPath( String s ) - " + s);
        if (s == null) {
            return false;
        } else if (!looksLikeAbsolutePath(s)) {
            return false;
        } else {
            // A path that looks absolute is treated as a directory only if it ends with the
            // platform separator. For example, on Windows "C:\dir\" is a directory and "C:\dir" is
            // not.
            return s.lastIndexOf(File.separator) == (s.length() - 1);
        }
    }

    //// Manual tests
    public void testDownload() {
        trace("testDownload() ");
        System.out.println("testDownload()>>>>");
        try {
            setHostURL("http://testhost.example/content/test/test1.txt", 0);
            setPath("C:\\tester\\work\\content\\downloads\\notexist.txt", 0);
            setHostURL("http://testhost.example/content/test/test1.txt", 1);
            setPath("C:\\tester\\work\\content\\downloads\\readonly.txt", 1);
            setHostURL("http://testhost.example/content/test/test1.txt", 2);
            setPath("C:\\tester\\work\\content\\downloads\\noaccesspermission.txt", 2);
            setHostURL("http://testhost.example/content/test/test1.txt", 3);
            setPath("C:\\tester\\work\\content\\downloads\\nomodifypermission.txt", 3);
            setHostURL("http://testhost.example/content/test/test1.txt", 4);
            setPath("C:\\tester\\work\\content\\downloads\\confirmoverwrite.txt", 4);
            dumpFileEntries();
            performDownload(false);
            dumpFileEntries();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("<<<< testDownload()");
    }

    /**
     * This manual check runs a real upload in the calling thread. Entry 2 has only a URL, so it is
     * posted as a text field.
     */
    public void testUpload() {
        trace("testUpload() ");
        System.out.println("testUpload()>>>>");
        try {
            setUploadURL("http://testhost.example:5555");
            addPostParameter("globalName1", "value1");
            addPostParameter("globalName2", "value2");
            setName("newFile", 0);
            addPostParameter("roleName", "PRIMARY 0", 0);
            addPostParameter("description", "This is the primary description 0.",
                             0);
            setPath("C:\\tester\\work\\content\\uploadsource\\upload0.txt", 0);
            setName("fileoid1", 1);
            addPostParameter("roleName", "SECONDARY 1", 1);
            addPostParameter("description", "This is the secondary description 1.",
                             1);
            setPath("C:\\tester\\work\\content\\uploadsource\\upload1.txt", 1);
            setName("newURLLink", 2);
            addPostParameter("roleName", "SECONDARY 2", 2);
            addPostParameter("description",
                             "This is the secondary url description 2.", 2);
            setURL("http://www.url.com", 2);
            dumpFileEntries();
            performUpload(false);
            dumpFileEntries();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("<<<< testUpload()");
    }

    /*************************
     * HTTPUploadDownloadThread *
     ************************/
    class HTTPUploadDownloadThread extends Thread {
        public void startUploadDownload() {
            trace("HTTPUploadDownloadThread: startUploadDownload()");
            start();
        }

        public void run() {
            trace("HTTPUploadDownloadThread: run()");
            try {
                // Any type other than upload runs as a download, including OPERATION_TYPE_UNKNOWN.
                if (getOperationType() == OPERATION_TYPE_UPLOAD) {
                    performUploadOperation();
                } else {
                    performDownloadOperation();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // The thread reference is cleared before listeners hear that the operation
                // finished. A listener can therefore start a new operation from inside
                // operationFinished.
                operationThread = null;
                operationFinished(getOperationStatus());
            }
        }
    } // HTTPUploadDownloadThread

    /****************************************
     * Download Progress Listener for monitoring a download *
     ****************************************/
    class DownloadProgressListener implements DownloadListener {
        public void operationStatusChange(String path, int downloadStatus) {
            trace("DownloadProgressListener: operationStatusChange( String path, int status ) "
                    + "\n\t path = " + path
                    + "\n\t status = " + downloadStatus);
        }

        public void operationProgress(String name, int downloadCount) {
            trace("DownloadProgressListener: operationProgress( String path, int count ) "
                    + "\n\t path = " + name
                    + "\n\t count = " + downloadCount);
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                // Both progress listeners tag events with nextDownloadEntry. For uploads that
                // field is never set by the upload path, so it holds the last download index or
                // -1.
                nextListener.fileOperationProgress(name, nextDownloadEntry,
                                                   downloadCount);
            }
        }
    } //DownloadProgressListener

    /****************************************
     * Upload Progress Listener for monitoring the multi-part post upload *
     ****************************************/
    class UploadProgressListener implements MultiPartPostListener {

        public void operationStatusChange(int status) {
            trace("UploadProgressListener: operationStatusChange( int status ) - " + status);
            if (uploadListener != null) {
                uploadListener.operationStatusChange(status);
            }
        }

        public void operationProgress(String name, String path, int size) {
            trace("UploadProgressListener: operationProgress( String contentName, String path, int byteCount ) "
                    +"\n\t contentName = "+name
                    +"\n\t path = "+path
                    +"\n\t byteCount = "+size);
            if (uploadListener != null) {
                uploadListener.operationProgress(name, path, size);
            }
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                if (DEBUG) {
                    System.out.println("nextListener instanceof:  "
                                       + nextListener.getClass().getName());
                }
                nextListener.fileOperationProgress(path, nextDownloadEntry,
                                                   size);
            }
        }

        public void operationProgress(String name, String path, long size) {
            trace("UploadProgressListener: operationProgress( String contentName, String path, long byteCount ) "
                    +"\n\t contentName = "+name
                    +"\n\t path = "+path
                    +"\n\t byteCount = "+size);
            if (uploadListener != null) {
                uploadListener.operationProgress(name, path, size);
            }
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                if (DEBUG) {
                    System.out.println("nextListener instanceof:  "
                                       + nextListener.getClass().getName());
                }
                nextListener.fileOperationProgress(path, nextDownloadEntry,
                                                   size);
            }
        }

        public void operationProgress(int thisFile, int totalFiles, int byteCount){
            trace("UploadProgressListener: operationProgress( int thisFile, int totalFiles, int byteCount ) "
                    +"\n\t thisFile = "+thisFile
                   +"\n\t totalFiles = "+totalFiles
                   +"\n\t byteCount = "+byteCount);
            if (uploadListener != null) {
                uploadListener.operationProgress(thisFile, totalFiles, byteCount);
            }
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                if (DEBUG) {
                    System.out.println("nextListener instanceof:  "
                                       + nextListener.getClass().getName());
                }
                nextListener.fileOperationProgress(thisFile, totalFiles, byteCount);
            }
        }
        
       public void operationProgress(int thisFile, int totalFiles, long byteCount){
            trace("UploadProgressListener: operationProgress( int thisFile, int totalFiles, long byteCount ) "
                    +"\n\t thisFile = "+thisFile
                   +"\n\t totalFiles = "+totalFiles
                   +"\n\t byteCount = "+byteCount);
            if (uploadListener != null) {
                uploadListener.operationProgress(thisFile, totalFiles, byteCount);
            }
            Enumeration enum1 = uploadDownloadListeners.elements();
            while (enum1.hasMoreElements()) {
                HTTPUploadDownloadListener nextListener = (HTTPUploadDownloadListener) enum1.nextElement();
                if (DEBUG) {
                    System.out.println("nextListener instanceof:  "
                                       + nextListener.getClass().getName());
                }
                nextListener.fileOperationProgress(thisFile, totalFiles, byteCount);
            }        
       }
    } //UploadProgressListener
    /**
     * Trace output is a no-op, so the trace arguments are built and then thrown away.
     */
    private static void trace(String s){
    }

} // HTTPUploadDownload
