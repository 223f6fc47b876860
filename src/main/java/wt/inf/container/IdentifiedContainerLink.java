package wt.inf.container;

public class IdentifiedContainerLink extends _IdentifiedContainerLink {

    static final long serialVersionUID = 1;
}
