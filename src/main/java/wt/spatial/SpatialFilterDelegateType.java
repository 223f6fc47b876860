package wt.spatial;

/**
 * The structure a spatial filter applies to, which chooses its delegate: parts or CAD documents.
 */
public enum SpatialFilterDelegateType {
	PART, CAD
}
