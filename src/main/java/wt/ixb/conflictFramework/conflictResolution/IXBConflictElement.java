package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;
import wt.fc.ObjectReference;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class IXBConflictElement extends ConflictElement {
    private static final long serialVersionUID = 1L;

    private String rb;
    private String key;
    private Object[] params;
    private WTMessage message;
    private final List<WTMessage> appendedMessages = new ArrayList<WTMessage>();

    public IXBConflictElement(ConflictType code, ResolutionType[] resolverSet, ResolutionType defaultResolution,
            ObjectReference objectReference, String rb, String key, Object[] params) {
        super(code, resolverSet, defaultResolution, newObjectCollection(objectReference), new WTMessage(rb, key, params));
        this.rb = rb;
        this.key = key;
        this.params = params;
        this.message = super.getMessage();
    }

    private static Collection newObjectCollection(ObjectReference objectReference) {
        Collection objects = new ArrayList();
        if (objectReference != null) {
            objects.add(objectReference);
        }
        return objects;
    }

    public ConflictType getCode() {
        return getConflictType();
    }

    public ResolutionType[] getResolverSet() {
        return getResolutionTypes();
    }

    public Collection getObjectCollection() {
        return getConflictingObjects();
    }

    public String getRB() {
        return rb;
    }

    public void setRB(String rb) {
        this.rb = rb;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    @Override
    public WTMessage getMessage() {
        return message;
    }

    public void setMessage(WTMessage message) throws WTPropertyVetoException {
        this.message = message;
    }

    public void appendMessage(String rb, String key, Object[] params) {
        appendedMessages.add(new WTMessage(rb, key, params));
    }
}
