package wt.epm.conflict;

import java.util.Collection;

import wt.conflict.ConflictElement;
import wt.conflict.ResolutionType;
import wt.epm.util.EPMResource;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class EPMErrorElement extends ConflictElement {

    static final long serialVersionUID = 1;

    private EPMErrorType errorType;
    private WTCollection objectCollection;

    public EPMErrorElement(Persistable object, WTMessage message) {
        this(EPMErrorType.DEFAULT_ERROR_TYPE, object, message);
    }

    public EPMErrorElement(Collection objects, WTMessage message) {
        this(EPMErrorType.DEFAULT_ERROR_TYPE, objects, message);
    }

    public EPMErrorElement(EPMErrorType errorType, Persistable object, WTMessage message) {
        this(errorType, singleton(object), message);
    }

    public EPMErrorElement(EPMErrorType errorType, Persistable object, LocalizableMessage message) {
        this(errorType, singleton(object), message instanceof WTMessage ? (WTMessage) message
                : new WTMessage("wt.epm.util.EPMResource", EPMResource.MESSAGE_TEXT, new Object[] { message }));
    }

    public EPMErrorElement(EPMErrorType errorType, Collection objects, WTMessage message) {
        this(errorType, objects instanceof WTCollection ? (WTCollection) objects : new WTArrayList(objects), message);
    }

    private EPMErrorElement(EPMErrorType errorType, WTCollection objects, WTMessage message) {
        super(errorType, new ResolutionType[0], null, objects, message);
        this.errorType = errorType;
        this.objectCollection = objects;
    }

    private static WTCollection singleton(Persistable object) {
        WTCollection objects = new WTArrayList(1);
        if (object != null)
            objects.add(object);
        return objects;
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
}
