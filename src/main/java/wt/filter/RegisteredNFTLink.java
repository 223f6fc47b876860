package wt.filter;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.inf.container.WTContainer;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="roleAObject", type=WTContainer.class),
		roleB=@GeneratedRole(name="roleBObject", type=NavigationFilterTemplate.class)
		)
public class RegisteredNFTLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static RegisteredNFTLink newRegisteredNFTLink(WTContainer container, NavigationFilterTemplate template)
			throws WTException {
		RegisteredNFTLink link = new RegisteredNFTLink();
		link.initialize(container, template);
		return link;
	}
}
