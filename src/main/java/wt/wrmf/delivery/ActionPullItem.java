package wt.wrmf.delivery;

import wt.util.WTPropertyVetoException;

public class ActionPullItem extends ShippingItem {

	static final long serialVersionUID = 1;

	private String pullMethod;
	private String fullUrl;

	public String getPullMethod() {
		return pullMethod;
	}

	public void setPullMethod(String pullMethod) throws WTPropertyVetoException {
		this.pullMethod = pullMethod;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public void setFullUrl(String fullUrl) throws WTPropertyVetoException {
		this.fullUrl = fullUrl;
	}
}
