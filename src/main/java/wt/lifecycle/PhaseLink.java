package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="template", type=LifeCycleTemplate.class),
		roleB=@GeneratedRole(name="phase", type=PhaseTemplate.class)
		)
public class PhaseLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static PhaseLink newPhaseLink(LifeCycleTemplate lifeCycleTemplate, PhaseTemplate phaseTemplate) throws WTException {
        PhaseLink link = new PhaseLink();
        link.setRoleAObject(lifeCycleTemplate);
        link.setRoleBObject(phaseTemplate);
        return link;
    }
}
