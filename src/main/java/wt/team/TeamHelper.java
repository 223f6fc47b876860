package wt.team;

import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TeamHelper {

    public static final TeamService service = ServiceFactory.getService(TeamService.class);

    public static TeamManaged setTeamTemplate(TeamManaged object, TeamTemplate template) throws WTException {
        try {
            object.setTeamTemplateId(template == null ? null : TeamTemplateReference.newTeamTemplateReference(template));
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return object;
    }
}
