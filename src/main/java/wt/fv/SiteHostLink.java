package wt.fv;

public class SiteHostLink extends _SiteHostLink {

	static final long serialVersionUID = 1;
}
