package wt.viewmarkup;

public class ClashItem2ClashToClashReportLink extends _ClashItem2ClashToClashReportLink {

	static final long serialVersionUID = 1;
}
