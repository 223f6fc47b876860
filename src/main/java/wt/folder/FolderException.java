package wt.folder;

import wt.util.WTException;
import wt.util.WTMessage;

public class FolderException extends WTException {

    static final long serialVersionUID = 1;

    public FolderException() {
    }

    public FolderException(String message) {
        super(message);
    }

    public FolderException(Throwable nested) {
        super(nested);
    }

    public FolderException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public FolderException(Throwable nested, String resource, String key, Object[] inserts) {
        super(nested, resource, key, inserts);
    }

    public FolderException(WTMessage message) {
        super(message);
    }

    public FolderException(WTMessage message, Object[] additionalMessages) {
        super(join(message, additionalMessages));
    }

    public FolderException(String resource, String key, Object[] inserts, Object[] additionalMessages) {
        this(new WTMessage(resource, key, inserts), additionalMessages);
    }

    private static Object[] join(WTMessage message, Object[] additionalMessages) {
        if (message == null)
            return additionalMessages;
        Object[] all = new Object[additionalMessages.length + 1];
        all[0] = message;
        System.arraycopy(additionalMessages, 0, all, 1, additionalMessages.length);
        return all;
    }
}
