package wt.vc.struct;

import wt.fc.ObjectToObjectLink;

public abstract class IteratedDescribeLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;
}
