package wt.viewmarkup;

import wt.fc.ObjectToObjectLink;
import wt.filter.NavigationCriteria;
import wt.util.WTException;

public class DerivedFromNavCriteriaLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = DerivedFromNavCriteriaLink.class.getName();

	public static final String DERIVED_FROM_NAV_CRITERIA_ROLE = "derivedFromNavCriteria";
	public static final String DERIVED_IMAGE_ROLE = "derivedImage";

	public static DerivedFromNavCriteriaLink newDerivedFromNavCriteriaLink(NavigationCriteria derivedFromNavCriteria, DerivedImage derivedImage) throws WTException {
		DerivedFromNavCriteriaLink link = new DerivedFromNavCriteriaLink();
		link.initialize(derivedFromNavCriteria, derivedImage);
		return link;
	}

	public NavigationCriteria getDerivedFromNavCriteria() {
		return (NavigationCriteria) getRoleAObject();
	}

	public DerivedImage getDerivedImage() {
		return (DerivedImage) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
