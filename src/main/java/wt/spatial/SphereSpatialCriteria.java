package wt.spatial;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * A sphere, by its center and radius.
 */
public class SphereSpatialCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private double xCenter, yCenter, zCenter, radius;

	public static SphereSpatialCriteria newSphereSpatialCriteria() {
		return new SphereSpatialCriteria();
	}

	public double getXCenter() {
		return xCenter;
	}

	public void setXCenter(double xCenter) throws WTPropertyVetoException {
		this.xCenter = xCenter;
	}

	public double getYCenter() {
		return yCenter;
	}

	public void setYCenter(double yCenter) throws WTPropertyVetoException {
		this.yCenter = yCenter;
	}

	public double getZCenter() {
		return zCenter;
	}

	public void setZCenter(double zCenter) throws WTPropertyVetoException {
		this.zCenter = zCenter;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) throws WTPropertyVetoException {
		this.radius = radius;
	}
}
