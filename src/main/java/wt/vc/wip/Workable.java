package wt.vc.wip;

import wt.locks.Lockable;
import wt.ownership.Ownable;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface Workable extends Iterated, Lockable, Ownable {

    public static final String CHECKOUT_INFO = "checkoutInfo";

    public CheckoutInfo getCheckoutInfo();

    public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException;
}
