package wt.team;

import wt.fc.CachedObjectReference;

public class TeamReference extends CachedObjectReference {

    static final long serialVersionUID = 1;
}
