package wt.spatial;

/**
 * The space a spatial filter keeps: a box, a sphere, or the space within a clearance of an occurrence.
 */
public enum SpatialFilterType {
	BOX, SPHERE, PROXIMITY
}
