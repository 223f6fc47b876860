package wt.team;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class TeamTemplateReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static TeamTemplateReference newTeamTemplateReference(TeamTemplate template) throws WTException {
        TeamTemplateReference ref = new TeamTemplateReference();
        ref.setObject(template);
        return ref;
    }

    public String getName() {
        return ((TeamTemplate) getObject()).getName();
    }

    public String getIdentity() {
        return ((TeamTemplate) getObject()).getIdentity();
    }
}
