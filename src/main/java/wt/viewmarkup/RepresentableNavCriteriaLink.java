package wt.viewmarkup;

import wt.fc.ObjectToObjectLink;
import wt.filter.NavigationCriteria;
import wt.util.WTException;

public class RepresentableNavCriteriaLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = RepresentableNavCriteriaLink.class.getName();

	public static final String REPRESENTABLE_NAV_CRITERIA_ROLE = "representableNavCriteria";
	public static final String DERIVED_IMAGE_ROLE = "derivedImage";

	public static RepresentableNavCriteriaLink newRepresentableNavCriteriaLink(NavigationCriteria representableNavCriteria, DerivedImage derivedImage) throws WTException {
		RepresentableNavCriteriaLink link = new RepresentableNavCriteriaLink();
		link.initialize(representableNavCriteria, derivedImage);
		return link;
	}

	public NavigationCriteria getRepresentableNavCriteria() {
		return (NavigationCriteria) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
