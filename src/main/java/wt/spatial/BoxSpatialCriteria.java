package wt.spatial;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * An axis-aligned box, by its lower and upper coordinates.
 */
public class BoxSpatialCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private double xMin, xMax, yMin, yMax, zMin, zMax;

	public static BoxSpatialCriteria newBoxSpatialCriteria() {
		return new BoxSpatialCriteria();
	}

	public double getXMin() {
		return xMin;
	}

	public void setXMin(double xMin) throws WTPropertyVetoException {
		this.xMin = xMin;
	}

	public double getXMax() {
		return xMax;
	}

	public void setXMax(double xMax) throws WTPropertyVetoException {
		this.xMax = xMax;
	}

	public double getYMin() {
		return yMin;
	}

	public void setYMin(double yMin) throws WTPropertyVetoException {
		this.yMin = yMin;
	}

	public double getYMax() {
		return yMax;
	}

	public void setYMax(double yMax) throws WTPropertyVetoException {
		this.yMax = yMax;
	}

	public double getZMin() {
		return zMin;
	}

	public void setZMin(double zMin) throws WTPropertyVetoException {
		this.zMin = zMin;
	}

	public double getZMax() {
		return zMax;
	}

	public void setZMax(double zMax) throws WTPropertyVetoException {
		this.zMax = zMax;
	}
}
