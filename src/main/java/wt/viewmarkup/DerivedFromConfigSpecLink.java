package wt.viewmarkup;

import wt.fc.ObjectToObjectLink;
import wt.vc.config.PersistableConfigSpec;
import wt.util.WTException;

public class DerivedFromConfigSpecLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = DerivedFromConfigSpecLink.class.getName();

	public static final String DERIVED_FROM_CONFIG_SPEC_ROLE = "derivedFromConfigSpec";
	public static final String DERIVED_IMAGE_ROLE = "derivedImage";

	public static DerivedFromConfigSpecLink newDerivedFromConfigSpecLink(PersistableConfigSpec derivedFromConfigSpec, DerivedImage derivedImage) throws WTException {
		DerivedFromConfigSpecLink link = new DerivedFromConfigSpecLink();
		link.initialize(derivedFromConfigSpec, derivedImage);
		return link;
	}

	public PersistableConfigSpec getDerivedFromConfigSpec() {
		return (PersistableConfigSpec) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
