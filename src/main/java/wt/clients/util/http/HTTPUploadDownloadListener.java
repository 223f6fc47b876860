package wt.clients.util.http;

import java.net.URL;
import java.util.EventListener;

public interface HTTPUploadDownloadListener extends EventListener {

    void propertyChange(String propertyName, int propertyIndex, Object newValue);

    void operationStatusChange(int status);

    void operationFinished(int status);

    void fileOperationStatusChange(String filePath, int fileIndex, int status);

    void fileOperationProgress(String filePath, int fileIndex, int byteCount);

    void fileOperationProgress(String filePath, int fileIndex, long byteCount);

    void fileOperationProgress(int thisFile, int totalFiles, int byteCount);

    void fileOperationProgress(int thisFile, int totalFiles, long byteCount);

    void fileOperationTypeUnknown(URL url, String filePath, int fileIndex);

    void confirmFileOverwrite(String filePath, int fileIndex);

    void locateFile(String filePath, int fileIndex, int operationType);

    void invalidFile(String filePath, int fileIndex, int operationType, String reason);

    void invalidFile(String filePath, int fileIndex, int operationType, String messageKey, Object[] params);

    void openApplication(String filePath, int fileIndex);

    void openURL(URL url, int fileIndex);
}
