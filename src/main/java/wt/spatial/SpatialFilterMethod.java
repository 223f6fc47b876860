package wt.spatial;

/**
 * Whether a spatial filter keeps what lies fully in its space or also what lies partially in it.
 */
public enum SpatialFilterMethod {
	FULLY_IN, PARTIALLY_IN
}
