package wt.epm.conflict;

import java.util.Collection;

import wt.conflict.MessageElement;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.util.LocalizableMessage;
import wt.util.WTPropertyVetoException;

public class EPMErrorElement implements MessageElement {

    static final long serialVersionUID = 1;

    private EPMErrorType errorType;
    private WTCollection objectCollection;
    private LocalizableMessage message;
    private Collection objectPropertiesCollection;
    private WTValuedMap objectsToBusinessObjectsMap;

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

    public Object getCode() {
        return errorType;
    }

    public void setObjectPropertiesCollection(Collection objectPropertiesCollection) throws WTPropertyVetoException {
        this.objectPropertiesCollection = objectPropertiesCollection;
    }

    public void setObjectsToBusinessObjectsMap(WTValuedMap objectsToBusinessObjectsMap) throws WTPropertyVetoException {
        this.objectsToBusinessObjectsMap = objectsToBusinessObjectsMap;
    }
}
