package wt.team;

import wt.fc.WTObject;

public class TeamTemplate extends WTObject {

    static final long serialVersionUID = 1;
}
