package wt.wrmf.delivery;

import java.io.InputStream;

import wt.util.WTPropertyVetoException;

public class PayloadShippingItem extends ActionShippingItem {

	static final long serialVersionUID = 1;

	private transient InputStream payload;

	public InputStream getPayload() {
		return payload;
	}

	public void setPayload(InputStream payload) throws WTPropertyVetoException {
		this.payload = payload;
	}
}
