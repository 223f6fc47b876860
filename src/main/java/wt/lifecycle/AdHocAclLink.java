package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.access.AdHocAclSpec;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Gives a phase template the ad hoc access control specification that objects in the phase get.
 */
@GenAsBinaryLink(
		roleA=@GeneratedRole(name="thePhaseTemplate", type=PhaseTemplate.class),
		roleB=@GeneratedRole(name="aclSpec", type=AdHocAclSpec.class)
		)
public class AdHocAclLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static AdHocAclLink newAdHocAclLink(PhaseTemplate phaseTemplate, AdHocAclSpec aclSpec) throws WTException {
		AdHocAclLink link = new AdHocAclLink();
		link.initialize(phaseTemplate, aclSpec);
		return link;
	}
}
