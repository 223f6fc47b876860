package wt.clients.util.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

import wt.clients.util.MultiPartPostIfc;
import wt.log4j.LogR;
import wt.security.FileAccess;

public class Download {
    private static final Logger logger = LogR.getLogger(Download.class.getName());

    private final URL url;
    private final String path;
    private final boolean calculateChecksum;
    private final Vector listeners = new Vector();
    private volatile int operationStatus = MultiPartPostIfc.OPERATION_INACTIVE;
    private int operationFailureCode = HTTPUploadDownload.FAILURE_NONE;
    private long checksum;

    public Download(URL url, String path, boolean calculateChecksum) {
        this.url = url;
        this.path = path;
        this.calculateChecksum = calculateChecksum;
    }

    public void addDownloadListener(DownloadListener listener) {
        listeners.addElement(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        listeners.removeElement(listener);
    }

    public int getOperationStatus() {
        return operationStatus;
    }

    public int getOperationFailureCode() {
        return operationFailureCode;
    }

    public long getChecksum() {
        return checksum;
    }

    public void cancelOperation() {
        if (operationStatus == MultiPartPostIfc.OPERATION_START || operationStatus == MultiPartPostIfc.OPERATION_INACTIVE) {
            setOperationStatus(MultiPartPostIfc.OPERATION_CANCEL_REQUEST);
        }
    }

    public void performOperation(boolean startNewThread) {
        if (startNewThread) {
            new Thread(this::transfer, "Download").start();
        } else {
            transfer();
        }
    }

    private void transfer() {
        if (operationStatus == MultiPartPostIfc.OPERATION_CANCEL_REQUEST) {
            setOperationStatus(MultiPartPostIfc.OPERATION_CANCEL);
            return;
        }
        setOperationStatus(MultiPartPostIfc.OPERATION_START);
        File file = new File(path);
        FileAccess fileAccess = FileAccess.getFileAccess();
        boolean written = false;
        try {
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            if (con instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) con).getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    fail(HTTPUploadDownload.FAILURE_FILE_NOT_FOUND);
                    return;
                } else if (code < 200 || code >= 300) {
                    fail(HTTPUploadDownload.FAILURE_HTTP_ERROR);
                    return;
                }
            }
            CRC32 crc = calculateChecksum ? new CRC32() : null;
            byte[] buf = new byte[8192];
            InputStream source;
            try {
                source = con.getInputStream();
            } catch (FileNotFoundException fnfe) {
                logger.error("download " + url, fnfe);
                fail(HTTPUploadDownload.FAILURE_FILE_NOT_FOUND);
                return;
            }
            try (InputStream in = source; OutputStream out = fileAccess.getFileOutputStream(file)) {
                written = true;
                int n;
                int count = 0;
                while (operationStatus == MultiPartPostIfc.OPERATION_START && (n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    if (crc != null) {
                        crc.update(buf, 0, n);
                    }
                    count += n;
                    for (int i = 0; i < listeners.size(); i++) {
                        ((DownloadListener) listeners.elementAt(i)).operationProgress(path, count);
                    }
                }
            }
            if (operationStatus == MultiPartPostIfc.OPERATION_CANCEL_REQUEST) {
                fileAccess.delete(file);
                setOperationStatus(MultiPartPostIfc.OPERATION_CANCEL);
                return;
            }
            if (crc != null) {
                checksum = crc.getValue();
            }
            setOperationStatus(MultiPartPostIfc.OPERATION_COMPLETE);
        } catch (IOException ioe) {
            logger.error("download " + url + " to " + path, ioe);
            if (written) {
                fileAccess.delete(file);
            }
            fail(HTTPUploadDownload.FAILURE_IO_ERROR);
        }
    }

    private void fail(int code) {
        operationFailureCode = code;
        setOperationStatus(MultiPartPostIfc.OPERATION_FAILURE);
    }

    private void setOperationStatus(int status) {
        if (operationStatus != status) {
            operationStatus = status;
            for (int i = 0; i < listeners.size(); i++) {
                ((DownloadListener) listeners.elementAt(i)).operationStatusChange(path, status);
            }
        }
    }
}
