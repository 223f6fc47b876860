package wt.clients.util.http;

import java.util.EventListener;

public interface DownloadListener extends EventListener {

    void operationStatusChange(String path, int status);

    void operationProgress(String path, int byteCount);
}
