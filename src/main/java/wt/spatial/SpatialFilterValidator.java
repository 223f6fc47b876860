package wt.spatial;

import wt.inf.container.WTContainerRef;
import wt.preference.PreferenceHelper;
import wt.util.WTException;

/**
 * Tells whether spatial filters apply in a context: the preference {@value #SPATIAL_FILTER_ENABLED}.
 */
public class SpatialFilterValidator {

	public static final String SPATIAL_FILTER_ENABLED = "/wt/spatial/spatialFilterEnabled";

	public static boolean isSpatialFilterEnabled(WTContainerRef containerRef) throws WTException {
		Boolean value = (Boolean) PreferenceHelper.service.getValue(containerRef, SPATIAL_FILTER_ENABLED, "WINDCHILL", null);
		return Boolean.TRUE.equals(value);
	}
}
