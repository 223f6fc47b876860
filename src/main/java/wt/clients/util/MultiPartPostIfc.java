package wt.clients.util;

public interface MultiPartPostIfc {
    int OPERATION_INACTIVE = 0;
    int OPERATION_START = 1;
    int OPERATION_CANCEL_REQUEST = 2;
    int OPERATION_CANCEL = 3;
    int OPERATION_COMPLETE = 4;
    int OPERATION_FAILURE = 5;

    void setData(String name, String value);

    void setPath(String contentName, String path);

    void performOperation(boolean startNewThread);

    int getOperationStatus();

    int getResponseCode();

    void cancelOperation();
}
