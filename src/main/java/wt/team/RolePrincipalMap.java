package wt.team;

import wt.fc.WTObject;

public class RolePrincipalMap extends WTObject {

    static final long serialVersionUID = 1;
}
