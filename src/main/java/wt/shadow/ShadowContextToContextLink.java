package wt.shadow;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ShadowContextToContextLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ShadowContextToContextLink.class.getName();

	public static final String CHILD_CONTEXT_ROLE = "childContext";
	public static final String PARENT_CONTEXT_ROLE = "parentContext";

	static ShadowContextToContextLink newShadowContextToContextLink(ShadowContext child, ShadowContext parent) throws WTException {
		ShadowContextToContextLink link = new ShadowContextToContextLink();
		link.setRoleAObject(child);
		link.setRoleBObject(parent);
		return link;
	}

	public ShadowContext getChildContext() {
		return (ShadowContext) getRoleAObject();
	}

	public ShadowContext getParentContext() {
		return (ShadowContext) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
