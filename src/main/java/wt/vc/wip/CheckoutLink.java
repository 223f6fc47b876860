package wt.vc.wip;

public class CheckoutLink extends _CheckoutLink {

	static final long serialVersionUID = 1;
}
