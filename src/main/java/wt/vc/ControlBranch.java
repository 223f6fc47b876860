package wt.vc;

import wt.fc.WTObject;

public class ControlBranch extends WTObject {

    static final long serialVersionUID = 1;
}
