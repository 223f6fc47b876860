package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="alternateFor", type=WTPartMaster.class),
		roleB=@GeneratedRole(name="alternates", type=WTPartMaster.class)
		)
public class WTPartAlternateLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static final String ALTERNATE_FOR_ROLE = "alternateFor";

	public static final String ALTERNATES_ROLE = "alternates";

	public static WTPartAlternateLink newWTPartAlternateLink(WTPartMaster alternateFor, WTPartMaster alternates) throws WTException {
		WTPartAlternateLink link = new WTPartAlternateLink();
		link.initialize(alternateFor, alternates);
		return link;
	}

	public String getConceptualClassname() {
		return WTPartAlternateLink.class.getName();
	}
}
