package wt.ixb.publicforhandlers.imp;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;

public class ExistObjConflict {

    private final IxbElement element;
    private final String tag;
    private final Persistable existingObject;
    private final String identity;

    public ExistObjConflict(IxbElement element, String tag, Persistable existingObject, String identity) {
        this.element = element;
        this.tag = tag;
        this.existingObject = existingObject;
        this.identity = identity;
    }

    @Override
    public String toString() {
        return tag + (identity != null ? " " + identity : "");
    }
}
