package wt.wrmf.delivery;

import wt.util.WTPropertyVetoException;

public class ActionShippingItem extends ShippingItem {

	static final long serialVersionUID = 1;

	private MethodInvocationDesc desc;

	public MethodInvocationDesc getDesc() {
		return desc;
	}

	public void setDesc(MethodInvocationDesc desc) throws WTPropertyVetoException {
		this.desc = desc;
	}
}
