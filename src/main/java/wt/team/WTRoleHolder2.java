package wt.team;

import wt.fc.WTObject;

public abstract class WTRoleHolder2 extends WTObject {

    static final long serialVersionUID = 1;
}
