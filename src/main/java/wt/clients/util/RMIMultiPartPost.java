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

import wt.clients.util.http.MultiPartPost;
import wt.clients.util.http.MultiPartPostListener;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.security.FileAccess;

public class RMIMultiPartPost extends MultiPartPost {
    private static final Logger logger = LogR.getLogger(RMIMultiPartPost.class.getName());

    private final boolean uploadToCacheOnly;
    private String postEntries;

    public RMIMultiPartPost(URL uploadURL, boolean uploadToCacheOnly) {
        super(uploadURL);
        this.uploadToCacheOnly = uploadToCacheOnly;
    }

    public void setListener(MultiPartPostListener listener) {
        listeners.removeAllElements();
        addUploadListener(listener);
    }

    public String getPostEntries() {
        return postEntries;
    }

    @Override
    protected void send(int fileCount) {
        Vector sent = new Vector();
        StringBuilder posted = new StringBuilder();
        try {
            if (uploadToCacheOnly) {
                sent.addElement(new Object[] { "uploadToCacheOnly", null, "true".getBytes("UTF-8") });
            }
            int fileIndex = 0;
            for (int i = 0; i < parts.size() && operationStatus == OPERATION_START; i++) {
                String[] entry = (String[]) parts.elementAt(i);
                if (posted.length() > 0) {
                    posted.append(';');
                }
                if (entry[2] == null) {
                    sent.addElement(new Object[] { entry[0], null, entry[1].getBytes("UTF-8") });
                    posted.append(entry[0]).append('=').append(entry[1]);
                } else {
                    File file = new File(entry[2]);
                    sent.addElement(new Object[] { entry[0], file.getName(), readFile(file, ++fileIndex, fileCount) });
                    posted.append(entry[0]).append('=').append(file.getName());
                }
            }
            if (operationStatus == OPERATION_CANCEL_REQUEST) {
                setOperationStatus(OPERATION_CANCEL);
                return;
            }
            RemoteMethodServer.getDefault().invoke("saveContent", "wt.content.ContentHttp", null,
                    new Class[] { String.class, Vector.class }, new Object[] { url.getQuery(), sent });
            postEntries = posted.toString();
            responseCode = HttpURLConnection.HTTP_OK;
            setOperationStatus(OPERATION_COMPLETE);
        } catch (IOException | InvocationTargetException e) {
            logger.error("upload to " + url, e);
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
                for (int i = 0; i < listeners.size(); i++) {
                    MultiPartPostListener l = (MultiPartPostListener) listeners.elementAt(i);
                    l.operationProgress(fileIndex, fileCount, n);
                    l.operationProgress(fileIndex, fileCount, (long) bytes.size());
                }
            }
        }
        return bytes.toByteArray();
    }
}
