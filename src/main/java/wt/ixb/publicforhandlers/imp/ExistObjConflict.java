package wt.ixb.publicforhandlers.imp;

import wt.facade.ixb.IxbElement;

public class ExistObjConflict {

    private final IxbElement element;
    private final String tag;
    private final String existingObjectUfid;
    private final String identity;

    public ExistObjConflict(IxbElement element, String tag, String existingObjectUfid, String identity) {
        this.element = element;
        this.tag = tag;
        this.existingObjectUfid = existingObjectUfid;
        this.identity = identity;
    }

    @Override
    public String toString() {
        return tag + (identity != null ? " " + identity : "");
    }
}
