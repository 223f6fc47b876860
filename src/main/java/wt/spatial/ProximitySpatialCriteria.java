package wt.spatial;

import java.io.Serializable;

import wt.occurrence.PathReference;
import wt.util.WTPropertyVetoException;

/**
 * The space within a clearance of the occurrence that a path names.
 */
public class ProximitySpatialCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private PathReference pathReference;
	private double clearance;

	public static ProximitySpatialCriteria newProximitySpatialCriteria() {
		return new ProximitySpatialCriteria();
	}

	public PathReference getPathReference() {
		return pathReference;
	}

	public void setPathReference(PathReference pathReference) throws WTPropertyVetoException {
		this.pathReference = pathReference;
	}

	public double getClearance() {
		return clearance;
	}

	public void setClearance(double clearance) throws WTPropertyVetoException {
		this.clearance = clearance;
	}
}
