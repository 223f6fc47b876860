package wt.shadowLink;

import wt.fc.ObjectToObjectLink;
import wt.shadow.ShadowBaseline;
import wt.util.WTPropertyVetoException;

public abstract class _ShadowLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ShadowLink.class.getName();

	public static final String PRIMARY_SHADOW_ROLE = "primaryShadow";
	public static final String SECONDARY_SHADOW_ROLE = "secondaryShadow";

	public ShadowBaseline getPrimaryShadow() {
		return (ShadowBaseline) getRoleAObject();
	}

	public void setPrimaryShadow(ShadowBaseline primaryShadow) throws WTPropertyVetoException {
		setRoleAObject(primaryShadow);
	}

	public ShadowBaseline getSecondaryShadow() {
		return (ShadowBaseline) getRoleBObject();
	}

	public void setSecondaryShadow(ShadowBaseline secondaryShadow) throws WTPropertyVetoException {
		setRoleBObject(secondaryShadow);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
