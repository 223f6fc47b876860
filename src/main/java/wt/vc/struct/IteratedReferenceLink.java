package wt.vc.struct;

import wt.fc.ObjectToObjectLink;

public abstract class IteratedReferenceLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;
}
