package wt.org;

public class MembershipLink extends _MembershipLink {

    static final long serialVersionUID = 1;
}
