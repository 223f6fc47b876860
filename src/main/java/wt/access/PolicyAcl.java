package wt.access;

import wt.fc.WTObject;

public class PolicyAcl extends WTObject implements AccessControlList {

    static final long serialVersionUID = 1;
}
