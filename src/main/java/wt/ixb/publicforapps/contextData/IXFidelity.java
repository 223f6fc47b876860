package wt.ixb.publicforapps.contextData;

public enum IXFidelity {
	HIGH,
	LOW
}
