package wt.clients.util.http;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.content.ChecksumHelper;

class FileEntry {
    URL hostURL;
    URL url;
    String path = "";
    String name = "";
    boolean cancelled;
    boolean overwriteWarning = true;
    int fileOperationType = HTTPUploadDownload.FILE_OPERATION_TYPE_UNKNOWN;
    int fileOperationStatus = HTTPUploadDownload.FILE_OPERATION_INACTIVE;
    long checksum;
    Exception operationException;
    Hashtable postParameters = new Hashtable();

    void addPostParameter(String key, String value) {
        if (postParameters == null) {
            postParameters = new Hashtable();
        }
        postParameters.put(key, value);
    }

    void removePostParameter(String key) {
        if (postParameters != null) {
            postParameters.remove(key);
        }
    }

    Enumeration getPostKeys() {
        if (postParameters == null) {
            postParameters = new Hashtable();
        }
        return postParameters.keys();
    }

    String getPostValue(String key) {
        return postParameters == null ? null : (String) postParameters.get(key);
    }

    boolean fileChange() {
        if (checksum == 0L || path == null || path.length() == 0) {
            return true;
        }
        try {
            return ChecksumHelper.getChecksum(path) != checksum;
        } catch (FileNotFoundException fnfe) {
            return true;
        }
    }

    public String toString() {
        return "FileEntry[name=" + name + ", path=" + path + ", hostURL=" + hostURL + ", url=" + url
                + ", type=" + fileOperationType + ", status=" + fileOperationStatus + ", cancelled=" + cancelled
                + ", overwriteWarning=" + overwriteWarning + ", checksum=" + checksum + "]";
    }
}
