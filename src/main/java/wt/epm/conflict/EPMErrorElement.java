package wt.epm.conflict;

import java.io.Serializable;
import java.util.Collection;

import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.LocalizableMessage;
import wt.util.WTPropertyVetoException;

public class EPMErrorElement implements Serializable {

    static final long serialVersionUID = 1;

    private EPMErrorType errorType;
    private WTCollection objectCollection;
    private LocalizableMessage message;

    public EPMErrorElement(Persistable object, LocalizableMessage message) {
        this(EPMErrorType.DEFAULT_ERROR_TYPE, object, message);
    }

    public EPMErrorElement(Collection objects, LocalizableMessage message) {
        this(EPMErrorType.DEFAULT_ERROR_TYPE, objects, message);
    }

    public EPMErrorElement(EPMErrorType errorType, Persistable object, LocalizableMessage message) {
        this.errorType = errorType;
        this.objectCollection = new WTArrayList(1);
        if (object != null)
            this.objectCollection.add(object);
        this.message = message;
    }

    public EPMErrorElement(EPMErrorType errorType, Collection objects, LocalizableMessage message) {
        this.errorType = errorType;
        this.objectCollection = objects instanceof WTCollection ? (WTCollection) objects : new WTArrayList(objects);
        this.message = message;
    }

    public EPMErrorType getErrorType() {
        return errorType;
    }

    public WTCollection getObjectCollection() {
        return objectCollection;
    }

    public void setObjectCollection(WTCollection objectCollection) throws WTPropertyVetoException {
        this.objectCollection = objectCollection;
    }

    public LocalizableMessage getMessage() {
        return message;
    }
}
