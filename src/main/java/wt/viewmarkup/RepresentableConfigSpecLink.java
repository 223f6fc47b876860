package wt.viewmarkup;

import wt.fc.ObjectToObjectLink;
import wt.vc.config.PersistableConfigSpec;
import wt.util.WTException;

public class RepresentableConfigSpecLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = RepresentableConfigSpecLink.class.getName();

	public static final String REPRESENTABLE_CONFIG_SPEC_ROLE = "representableConfigSpec";
	public static final String DERIVED_IMAGE_ROLE = "derivedImage";

	public static RepresentableConfigSpecLink newRepresentableConfigSpecLink(PersistableConfigSpec representableConfigSpec, DerivedImage derivedImage) throws WTException {
		RepresentableConfigSpecLink link = new RepresentableConfigSpecLink();
		link.initialize(representableConfigSpec, derivedImage);
		return link;
	}

	public PersistableConfigSpec getRepresentableConfigSpec() {
		return (PersistableConfigSpec) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
