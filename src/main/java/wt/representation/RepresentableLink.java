package wt.representation;

public class RepresentableLink extends _RepresentableLink {

	static final long serialVersionUID = 1;
}
