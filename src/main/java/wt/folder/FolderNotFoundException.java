package wt.folder;

import wt.util.WTMessage;

public class FolderNotFoundException extends FolderException {

    static final long serialVersionUID = 1;

    public FolderNotFoundException(String resource, String key, Object[] inserts) {
        super(resource, key, inserts);
    }

    public FolderNotFoundException(WTMessage message, Object[] additionalMessages) {
        super(message, additionalMessages);
    }
}
