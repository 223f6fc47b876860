package wt.federation;

public class FederatedLink extends _FederatedLink {

	static final long serialVersionUID = 1;
}
