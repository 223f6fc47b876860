package wt.wrmf.delivery;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class TransportType implements Serializable {

	static final long serialVersionUID = 1;

	private String transportType;

	public static TransportType newTransportType() {
		return new TransportType();
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) throws WTPropertyVetoException {
		this.transportType = transportType;
	}
}
