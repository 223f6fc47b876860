package wt.team;

import wt.fc.CachedObjectReference;

public class TeamReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public String getName() {
        return ((Team) getObject()).getName();
    }

    public String getIdentity() {
        return ((Team) getObject()).getIdentity();
    }
}
