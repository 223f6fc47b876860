package wt.spatial;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * The space of a spatial filter, of the type it names, and the method it keeps objects by.
 */
public class SpatialStructFilterRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private SpatialFilterType spatialType;
	private SpatialFilterMethod spatialMethod;
	private BoxSpatialCriteria box;
	private SphereSpatialCriteria sphere;
	private ProximitySpatialCriteria proximity;

	public SpatialFilterType getSpatialType() {
		return spatialType;
	}

	public void setSpatialType(SpatialFilterType spatialType) throws WTPropertyVetoException {
		this.spatialType = spatialType;
	}

	public SpatialFilterMethod getSpatialMethod() {
		return spatialMethod;
	}

	public void setSpatialMethod(SpatialFilterMethod spatialMethod) throws WTPropertyVetoException {
		this.spatialMethod = spatialMethod;
	}

	public BoxSpatialCriteria getBox() {
		return box;
	}

	public void setBox(BoxSpatialCriteria box) throws WTPropertyVetoException {
		this.box = box;
	}

	public SphereSpatialCriteria getSphere() {
		return sphere;
	}

	public void setSphere(SphereSpatialCriteria sphere) throws WTPropertyVetoException {
		this.sphere = sphere;
	}

	public ProximitySpatialCriteria getProximity() {
		return proximity;
	}

	public void setProximity(ProximitySpatialCriteria proximity) throws WTPropertyVetoException {
		this.proximity = proximity;
	}
}
