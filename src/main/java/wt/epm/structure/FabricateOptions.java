package wt.epm.structure;

import wt.fc.ObjectReference;

public class FabricateOptions {

    public EPMMemberLink link;
    final boolean suppress;
    final ObjectReference replaceBy;

    public FabricateOptions(EPMMemberLink link, boolean suppress) {
        this.link = link;
        this.suppress = suppress;
        this.replaceBy = null;
    }

    public FabricateOptions(EPMMemberLink link, ObjectReference replaceBy) {
        this.link = link;
        this.suppress = link.isSuppressed();
        this.replaceBy = replaceBy;
    }
}
