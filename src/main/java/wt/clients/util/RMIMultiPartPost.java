package wt.clients.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.util.http.MultiPartPostListener;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.security.FileAccess;

public class RMIMultiPartPost implements MultiPartPostIfc {
    private static final Logger logger = LogR.getLogger(RMIMultiPartPost.class.getName());

    private final URL uploadURL;
    private final boolean uploadToCacheOnly;
    private final Vector entries = new Vector();
    private MultiPartPostListener listener;
    private volatile int operationStatus = OPERATION_INACTIVE;
    private int responseCode;
    private String postEntries;

    public RMIMultiPartPost(URL uploadURL, boolean uploadToCacheOnly) {
        this.uploadURL = uploadURL;
        this.uploadToCacheOnly = uploadToCacheOnly;
    }

    public void setListener(MultiPartPostListener listener) {
        this.listener = listener;
    }

    public void setData(String name, String value) {
        entries.addElement(new String[] { name, value == null ? "" : value, null });
    }

    public void setPath(String contentName, String path) {
        entries.addElement(new String[] { contentName, null, path });
    }

    public String getPostEntries() {
        return postEntries;
    }

    public int getOperationStatus() {
        return operationStatus;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void cancelOperation() {
        if (operationStatus == OPERATION_START || operationStatus == OPERATION_INACTIVE) {
            setOperationStatus(OPERATION_CANCEL_REQUEST);
        }
    }

    public void performOperation(boolean startNewThread) {
        if (startNewThread) {
            new Thread(this::post, "RMIMultiPartPost").start();
        } else {
            post();
        }
    }

    private void post() {
        if (operationStatus == OPERATION_CANCEL_REQUEST) {
            setOperationStatus(OPERATION_CANCEL);
            return;
        }
        setOperationStatus(OPERATION_START);
        int fileCount = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (((String[]) entries.elementAt(i))[2] != null) {
                fileCount++;
            }
        }
        Vector parts = new Vector();
        StringBuilder posted = new StringBuilder();
        try {
            if (uploadToCacheOnly) {
                parts.addElement(new Object[] { "uploadToCacheOnly", null, "true".getBytes("UTF-8") });
            }
            int fileIndex = 0;
            for (int i = 0; i < entries.size() && operationStatus == OPERATION_START; i++) {
                String[] entry = (String[]) entries.elementAt(i);
                if (posted.length() > 0) {
                    posted.append(';');
                }
                if (entry[2] == null) {
                    parts.addElement(new Object[] { entry[0], null, entry[1].getBytes("UTF-8") });
                    posted.append(entry[0]).append('=').append(entry[1]);
                } else {
                    File file = new File(entry[2]);
                    parts.addElement(new Object[] { entry[0], file.getName(), readFile(file, ++fileIndex, fileCount) });
                    posted.append(entry[0]).append('=').append(file.getName());
                }
            }
            if (operationStatus == OPERATION_CANCEL_REQUEST) {
                setOperationStatus(OPERATION_CANCEL);
                return;
            }
            RemoteMethodServer.getDefault().invoke("saveContent", "wt.content.ContentHttp", null,
                    new Class[] { String.class, Vector.class }, new Object[] { uploadURL.getQuery(), parts });
            postEntries = posted.toString();
            responseCode = HttpURLConnection.HTTP_OK;
            setOperationStatus(OPERATION_COMPLETE);
        } catch (IOException | InvocationTargetException e) {
            logger.error("upload to " + uploadURL, e);
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            setOperationStatus(OPERATION_FAILURE);
        }
    }

    private byte[] readFile(File file, int fileIndex, int fileCount) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = FileAccess.getFileAccess().getFileInputStream(file)) {
            int n;
            while (operationStatus == OPERATION_START && (n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
                if (listener != null) {
                    listener.operationProgress(fileIndex, fileCount, n);
                }
            }
        }
        return bytes.toByteArray();
    }

    private void setOperationStatus(int status) {
        if (operationStatus != status) {
            operationStatus = status;
            if (listener != null) {
                listener.operationStatusChange(status);
            }
        }
    }
}
