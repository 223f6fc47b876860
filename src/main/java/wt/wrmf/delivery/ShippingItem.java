package wt.wrmf.delivery;

import java.io.Serializable;

public abstract class ShippingItem implements Serializable {

	static final long serialVersionUID = 1;
}
