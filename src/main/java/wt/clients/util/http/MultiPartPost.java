package wt.clients.util.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.util.MultiPartPostIfc;
import wt.log4j.LogR;
import wt.security.FileAccess;

public class MultiPartPost implements MultiPartPostIfc {
    private static final Logger logger = LogR.getLogger(MultiPartPost.class.getName());
    private static final String CRLF = "\r\n";

    protected final URL url;
    protected final Vector parts = new Vector();
    protected final Vector listeners = new Vector();
    protected volatile int operationStatus = OPERATION_INACTIVE;
    protected int responseCode;
    private final String boundary = "----MultiPartPost" + Long.toHexString(System.nanoTime());

    public MultiPartPost(URL url) {
        this.url = url;
    }

    public void addUploadListener(MultiPartPostListener listener) {
        listeners.addElement(listener);
    }

    public void setData(String name, String value) {
        parts.addElement(new String[] { name, value == null ? "" : value, null });
    }

    public void setPath(String contentName, String path) {
        parts.addElement(new String[] { contentName, null, path });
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
            new Thread(this::post, getClass().getSimpleName()).start();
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
        for (int i = 0; i < parts.size(); i++) {
            if (((String[]) parts.elementAt(i))[2] != null) {
                fileCount++;
            }
        }
        send(fileCount);
    }

    protected void send(int fileCount) {
        try {
            URLConnection con = url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).setRequestMethod("POST");
                ((HttpURLConnection) con).setChunkedStreamingMode(8192);
            }
            int fileIndex = 0;
            try (OutputStream out = con.getOutputStream()) {
                for (int i = 0; i < parts.size() && operationStatus == OPERATION_START; i++) {
                    String[] part = (String[]) parts.elementAt(i);
                    if (part[2] == null) {
                        write(out, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + part[0] + "\""
                                + CRLF + CRLF + part[1] + CRLF);
                    } else {
                        fileIndex++;
                        File file = new File(part[2]);
                        write(out, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + part[0]
                                + "\"; filename=\"" + file.getName() + "\"" + CRLF
                                + "Content-Type: application/octet-stream" + CRLF + CRLF);
                        sendFile(out, part[0], file, fileIndex, fileCount);
                        write(out, CRLF);
                    }
                }
                if (operationStatus == OPERATION_START) {
                    write(out, "--" + boundary + "--" + CRLF);
                }
            }
            if (operationStatus == OPERATION_CANCEL_REQUEST) {
                setOperationStatus(OPERATION_CANCEL);
                return;
            }
            if (con instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) con;
                responseCode = http.getResponseCode();
                InputStream in = responseCode < 400 ? http.getInputStream() : http.getErrorStream();
                if (in != null) {
                    try {
                        in.transferTo(OutputStream.nullOutputStream());
                    } finally {
                        in.close();
                    }
                }
                setOperationStatus(responseCode >= 200 && responseCode < 300 ? OPERATION_COMPLETE : OPERATION_FAILURE);
            } else {
                con.getInputStream().close();
                setOperationStatus(OPERATION_COMPLETE);
            }
        } catch (IOException ioe) {
            logger.error("post to " + url, ioe);
            setOperationStatus(operationStatus == OPERATION_CANCEL_REQUEST ? OPERATION_CANCEL : OPERATION_FAILURE);
        }
    }

    private void sendFile(OutputStream out, String contentName, File file, int fileIndex, int fileCount)
            throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        try (InputStream in = FileAccess.getFileAccess().getFileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) >= 0 && operationStatus == OPERATION_START) {
                out.write(buf, 0, n);
                total += n;
                for (int i = 0; i < listeners.size(); i++) {
                    MultiPartPostListener l = (MultiPartPostListener) listeners.elementAt(i);
                    l.operationProgress(contentName, file.getPath(), n);
                    l.operationProgress(fileIndex, fileCount, total);
                }
            }
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    protected void setOperationStatus(int status) {
        if (operationStatus != status) {
            operationStatus = status;
            for (int i = 0; i < listeners.size(); i++) {
                ((MultiPartPostListener) listeners.elementAt(i)).operationStatusChange(status);
            }
        }
    }
}
