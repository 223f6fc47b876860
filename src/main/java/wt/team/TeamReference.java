package wt.team;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class TeamReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static TeamReference newTeamReference(Team team) throws WTException {
        TeamReference ref = new TeamReference();
        ref.setObject(team);
        return ref;
    }

    public String getName() {
        return ((Team) getObject()).getName();
    }

    public String getIdentity() {
        return ((Team) getObject()).getIdentity();
    }
}
