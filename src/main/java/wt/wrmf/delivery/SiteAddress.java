package wt.wrmf.delivery;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class SiteAddress implements Serializable {

	static final long serialVersionUID = 1;

	private String address;

	public static SiteAddress newSiteAddress() {
		return new SiteAddress();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) throws WTPropertyVetoException {
		this.address = address;
	}
}
