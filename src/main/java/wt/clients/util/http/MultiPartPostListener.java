package wt.clients.util.http;

import java.util.EventListener;

public interface MultiPartPostListener extends EventListener {

    void operationStatusChange(int status);

    void operationProgress(String contentName, String path, int byteCount);

    void operationProgress(String contentName, String path, long byteCount);

    void operationProgress(int thisFile, int totalFiles, int byteCount);

    void operationProgress(int thisFile, int totalFiles, long byteCount);
}
