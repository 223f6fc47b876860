package wt.lifecycle;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PhaseLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static PhaseLink newPhaseLink(LifeCycleTemplate lifeCycleTemplate, PhaseTemplate phaseTemplate) throws WTException {
        PhaseLink link = new PhaseLink();
        link.setRoleAObject(lifeCycleTemplate);
        link.setRoleBObject(phaseTemplate);
        return link;
    }
}
