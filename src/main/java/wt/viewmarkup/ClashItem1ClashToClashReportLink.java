package wt.viewmarkup;

import wt.fc.ForeignKeyLink;
import wt.vc.Iterated;

public class ClashItem1ClashToClashReportLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ClashItem1ClashToClashReportLink.class.getName();

	public static final String CLASH_ITEM1_ROLE = "clashItem1";
	public static final String CLASH_TO_CLASH_REPORT_LINK_ROLE = "ClashToClashReportLink";

	public Iterated getClashItem1() {
		return (Iterated) getRoleAObject();
	}

	public ClashToClashReportLink getClashToClashReportLink() {
		return (ClashToClashReportLink) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
